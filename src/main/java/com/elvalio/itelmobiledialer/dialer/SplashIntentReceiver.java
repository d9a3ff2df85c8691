/*
 * Dispatches the service's splash broadcasts. The extras are tested in a fixed order and only the
 * first match acts, so an intent that carries "exit" is never treated as any other case.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the service's "splash_intent" broadcasts for the splash screen.
 */
final class SplashIntentReceiver extends BroadcastReceiver
{
	/** Stores a reference to the outer class. */
	final SplashScreen activity;

	SplashIntentReceiver(SplashScreen activity)
	{
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent)
	{
		SplashCallback callback = activity.splashCallback;
		// Only the presence of each key is tested. The operator values are read only in the last
		// case, and a missing website arrives as null.
		if (intent.hasExtra("exit"))
			activity.finish();
		else if (intent.hasExtra("get_operator"))
			callback.onOperatorRequested();
		else if (intent.hasExtra("newtork_unavialble"))
			callback.onNetworkUnavailable();
		else if (intent.hasExtra("operator_name"))
			callback.onOperatorReceived(intent.getStringExtra("operator_name"),
					intent.getStringExtra("operator_website"));
		// show_tab_notification is for the main screen's messaging tab (TabNotificationReceiver).
	}
}
