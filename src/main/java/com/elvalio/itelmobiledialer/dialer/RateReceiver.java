/*
 * Receiver for the rates screen on the dialpad action. A rate_duration extra is shown through a
 * posted runnable; otherwise a registration extra updates the image, and any other dialpad message
 * is ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows on the rates screen the switch's rate answer and the registration state.
 */
final class RateReceiver extends BroadcastReceiver
{
	/**
	 * The same registration key that the dialpad receiver builds from its prefix.
	 */
	private static final String REGISTRATION = "com.elvalio.itelmobiledialer.message.update_registration_image";

	/** Stores a reference to the outer class. */
	final RateActivity activity;

	RateReceiver(RateActivity activity)
	{
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent)
	{
		if (intent.hasExtra("rate_duration"))
			activity.handler.post(new RateInfoTextRunnable(activity, intent.getStringExtra("rate_duration")));
		else if (intent.hasExtra(REGISTRATION))
			activity.showRegistration(intent.getBooleanExtra(REGISTRATION, false));
	}
}
