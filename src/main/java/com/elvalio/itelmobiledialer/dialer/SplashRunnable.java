/*
 * Starts the tabbed main screen and then finishes the splash, so the splash is not left on the
 * back stack.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;

/**
 * Leaves the splash screen for the main screen.
 */
final class SplashRunnable implements Runnable
{
	/** Stores a reference to the outer class. */
	final SplashScreen activity;

	SplashRunnable(SplashScreen activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		activity.startActivity(new Intent(activity, RootActivity.class));
		activity.finish();
	}
}
