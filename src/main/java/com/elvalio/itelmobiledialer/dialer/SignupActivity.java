/*
 * Runs signup as an exchange with the dialer service over local broadcasts. signup stores the
 * typed number under "phone", disables its button, shows progress and then broadcasts the request.
 * SignupReceiver is registered for the activity's whole lifetime and calls the package-private
 * methods as answers arrive. verifying, pinTimer and the stored "TEMP_PIN" are shared with that
 * receiver and the PIN timer. onSignupSuccess cancels pinTimer, so the timer must already be set
 * when a success arrives.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Signup screen: sends the user's phone number to the switch and verifies the PIN that comes back.
 */
public class SignupActivity extends Activity
{
	SharedPreferences prefs;
	/** True while PinVerificationTask's timer resends the PIN for verification. */
	boolean verifying;
	boolean signupDone;
	CountDownTimer pinTimer;
	final BroadcastReceiver receiver = new SignupReceiver(this);

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		// The number and the temporary PIN both live in this private preference file, which other
		// screens reach by the same name.
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
	}

	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** The signup button (android:onClick): stores the number and asks the switch for a PIN. */
	public void signup(View v)
	{
		// commit writes synchronously, so the number is stored before the signup broadcast goes
		// out.
		prefs.edit().putString("phone", ((EditText) findViewById(R.id.signup_number)).getText().toString()).commit();
		// The button stays disabled until onInvalidPin enables it again, so no second request can
		// be sent while one is pending.
		v.setEnabled(false);
		findViewById(R.id.signup_progress).setVisibility(View.VISIBLE);
		sendToService("requesttype", "signup");
	}

	/** Sends one key and value to the service. */
	final void sendToService(String key, String value)
	{
		// Every message to the service uses the service's GUI action with one extra, and the key
		// names the request.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** The PIN is here or the wait is over: hide the progress. */
	final void stopWaiting()
	{
		findViewById(R.id.signup_progress).setVisibility(View.GONE);
	}

	/** The switch accepted the PIN: stop resending it. */
	final void onSignupSuccess()
	{
		verifying = false;
		pinTimer.cancel();
	}

	/** The password is stored: have the service register with it. */
	final void completeSignup()
	{
		sendToService("restart_sip_provider", "");
	}

	/** The switch has sent the PIN by SMS. */
	final void onSmsAck()
	{
		Toast.makeText(this, R.string.signup_sms_sent, Toast.LENGTH_LONG).show();
	}

	/** The PIN was refused or never verified: forget it and let the user try again. */
	final void onInvalidPin()
	{
		// commit makes the removal immediate, before the button lets the user try again.
		prefs.edit().remove("TEMP_PIN").commit();
		findViewById(R.id.signup_button).setEnabled(true);
	}
}
