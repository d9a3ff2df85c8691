/*
 * Cancel handler for the operator code prompt; it finishes the splash screen, so backing out of
 * the prompt leaves the start screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Closes the splash screen when the operator code prompt is cancelled.
 */
final class OperatorCodeCancelListener implements DialogInterface.OnCancelListener
{
	/** Stores a reference to the outer class. */
	final SplashScreen activity;

	OperatorCodeCancelListener(SplashScreen activity)
	{
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		activity.finish();
	}
}
