/*
 * Turns the "show_tab_notification" extra into a call on the main screen, which decides for itself
 * whether to show the mark. Intents without that extra, such as the splash screen's, are ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the service's "show_tab_notification" for the main screen.
 */
final class TabNotificationReceiver extends BroadcastReceiver
{
	/** Stores a reference to the outer class. */
	final RootActivity activity;

	TabNotificationReceiver(RootActivity activity)
	{
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent)
	{
		if (intent.hasExtra("show_tab_notification"))
			activity.showTabNotification();
	}
}
