/*
 * Reads the field only when OK is pressed, so the code sent is whatever was typed at that moment.
 * The code goes to the service as a "topup" extra on the GUI action, and an empty field is sent as
 * an empty string.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

/**
 * Sends the voucher code typed in the More page's top-up prompt to the service.
 */
final class VoucherOkListener implements DialogInterface.OnClickListener
{
	/** Stores a reference to the outer class. */
	final MorePageActivity activity;

	/** The voucher code field. */
	final EditText input;

	VoucherOkListener(MorePageActivity activity, EditText input)
	{
		this.activity = activity;
		this.input = input;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("topup", input.getText().toString());
		// The activity serves only as the Context for LocalBroadcastManager.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
}
