/*
 * Carries out the splash screen's reactions after SplashIntentReceiver has picked the case,
 * working through the activity's dialogs and preferences.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Acts on the service's answers to the splash screen.
 */
final class SplashCallback
{
	/** Stores a reference to the outer class. */
	final SplashScreen activity;

	SplashCallback(SplashScreen activity)
	{
		this.activity = activity;
	}

	/** The service has no operator code: ask for one. */
	final void onOperatorRequested()
	{
		// Id 100 must match the dialog that the splash screen's onCreateDialog builds for this
		// prompt.
		activity.showDialog(100);
	}

	/** Nothing can be registered without a network: say so and close. */
	final void onNetworkUnavailable()
	{
		Toast.makeText(activity, R.string.network_unavailable, Toast.LENGTH_LONG).show();
		// Finishing here ends the app's start without ever reaching the main screen.
		activity.finish();
	}

	/** The switch has answered: keep the operator for the other screens and go on to the main screen. */
	final void onOperatorReceived(String name, String website)
	{
		// commit stores both values before the runnable is posted, so the main screen can read
		// them.
		activity.prefs.edit().putString("operator_name", name).putString("operator_website", website).commit();
		activity.postSplashRunnable();
	}
}
