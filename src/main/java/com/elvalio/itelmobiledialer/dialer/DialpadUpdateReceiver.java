/*
 * Routes each dialpad broadcast to one update on the dialpad activity, chosen by which extra the
 * intent carries. The extras are tested in a fixed order, so an intent holding several applies
 * only the first.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Shows on the dialpad what the service sends on "com.elvalio.dialer.dialpad_intent_filter".
 */
final class DialpadUpdateReceiver extends BroadcastReceiver
{
	/**
	 * Every extra name is this prefix plus the action, e.g. KEY + "update_balance".
	 */
	private static final String KEY = "com.elvalio.itelmobiledialer.message.";

	/** Stores a reference to the outer class. */
	final ITelMobileDialerGUI activity;

	DialpadUpdateReceiver(ITelMobileDialerGUI activity)
	{
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent)
	{
		// Only the presence of a key picks the branch. For reset_text and update_operator_website
		// the value is never read; the website is reread from preferences.
		if (intent.hasExtra(KEY + "update_registration_image"))
			activity.showRegistration(intent.getBooleanExtra(KEY + "update_registration_image", false));
		else if (intent.hasExtra(KEY + "update_info"))
			activity.setText(R.id.info, intent.getStringExtra(KEY + "update_info"));
		else if (intent.hasExtra(KEY + "update_display_status"))
			activity.setText(R.id.display_status, intent.getStringExtra(KEY + "update_display_status"));
		else if (intent.hasExtra(KEY + "update_balance"))
			activity.setText(R.id.balance, intent.getStringExtra(KEY + "update_balance"));
		else if (intent.hasExtra(KEY + "update_number"))
			activity.showNumber(intent.getStringExtra(KEY + "update_number"));
		else if (intent.hasExtra(KEY + "update_operator_website"))
			activity.showOperatorWebsite();
		else if (intent.hasExtra(KEY + "reset_text"))
			activity.editText.setText("");
	}
}
