package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Listens for the signup SMS and for service replies on the signup intent.
 */
final class SignupReceiver extends BroadcastReceiver
{
	/** Stores a reference to the outer class. */
	final SignupActivity activity;

	/**
	 * Constructs a new SignupReceiver.
	 * 
	 * @param signupActivity  The SignupActivity screen.
	 */
	SignupReceiver(SignupActivity signupActivity)
	{
		super();
		this.activity = signupActivity;
	}

	/**
	 * Handles the intents that the signup screen listens for.
	 * 
	 * @param context  The context for the broadcasting of intents.
	 * @param intent  The intent that was broadcast.
	 */
	public final void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				// Only the first PDU is read, so a multi-part message yields only its first part.
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdusObj[0]);
				String message = sms.getMessageBody();
				String from = sms.getOriginatingAddress();
				// Only messages whose sender matches signup_sms_token, ignoring case, are taken.
				if (from.equalsIgnoreCase(this.activity.getString(R.string.signup_sms_token)))
				{
					Toast.makeText(this.activity, from + ":" + message, Toast.LENGTH_LONG).show();

					// storing the pin code in temp pin
					this.activity.prefs.edit().putString("TEMP_PIN", message).commit();
					// commit() is synchronous, so TEMP_PIN is stored before the task is posted.
					// The task runs after onReceive returns.
					new Handler().post(new PinVerificationTask(this.activity));

					this.activity.stopWaiting();
				}
			}
		}

		else if ("com.elvalio.itelmobiledialer.signupintent".equals(intent.getAction()))
		{
			// Get extra data included in the Intent
			Bundle bundle = intent.getExtras();

			if (bundle != null)
			{
				String requestType = bundle.getString("requesttype");

				// Unrecognised request types are ignored.
				if (requestType.equalsIgnoreCase("success"))
				{
					activity.stopWaiting();
					this.activity.onSignupSuccess();
					Toast.makeText(this.activity, R.string.signup_success, Toast.LENGTH_LONG).show();
					// signupDone is set before finish(), so a later timer tick or onFinish shows
					// no error.
					this.activity.signupDone = true;
					this.activity.completeSignup();
					this.activity.finish();
				}
				else if (requestType.equalsIgnoreCase("sms_ack"))
				{
					this.activity.onSmsAck();
				}
				else if (requestType.equalsIgnoreCase("pin_received"))
				{
					new Handler().post(new PinVerificationTask(this.activity));
					this.activity.stopWaiting();
				}
				else if (requestType.equalsIgnoreCase("failed"))
				{
					// Clearing verifying makes the next PinCountDownTimer tick cancel pinTimer
					// and, since signupDone is false, report an invalid PIN.
					this.activity.verifying = false;
					this.activity.signupDone = false;
				}
			}
		}
	}
}
