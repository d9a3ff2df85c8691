package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Sends an invite SMS to the typed number through a local broadcast to the dialer GUI.
 */
final class SendSmsClickListener implements DialogInterface.OnClickListener
{
	/** Stores a reference to the outer class. */
	final InviteFriendsActivity activity;

	/** Stores a reference to the field holding the number. */
	final EditText text;

	/**
	 * Constructs a new SendSmsClickListener.
	 * 
	 * @param activity  The InviteFriendsActivity screen.
	 * @param text  The text that holds the number.
	 */
	SendSmsClickListener(InviteFriendsActivity activity, EditText text)
	{
		super();
		this.activity = activity;
		this.text = text;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		String number = this.text.getText().toString();
		// An empty number sends nothing, and the dialog still closes as usual for an alert button.
		if (number.length() != 0)
		{
			// The recipient goes under "to1" as a one-element array, with the body from
			// sms_content.
			String[] recipients = { number };
			Intent sendSMSIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			sendSMSIntent.putExtra("sendsms", "");
			sendSMSIntent.putExtra("to1", recipients);
			sendSMSIntent.putExtra("compose", this.activity.getString(R.string.sms_content));
			LocalBroadcastManager.getInstance(this.activity).sendBroadcast(sendSMSIntent);
		}
	}
}
