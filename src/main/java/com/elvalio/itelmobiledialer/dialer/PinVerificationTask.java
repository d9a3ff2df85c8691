/*
 * Restarts PIN verification with a new countdown.
 */
package com.elvalio.itelmobiledialer.dialer;

/**
 * Starts verifying the received PIN: PinCountDownTimer resends it every 2 s for up to 20 s.
 */
final class PinVerificationTask implements Runnable
{
	/** Stores a reference to the outer class. */
	final SignupActivity activity;

	PinVerificationTask(SignupActivity activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		// Cancelling the earlier timer stops two countdowns from resending at the same time.
		if (activity.pinTimer != null)
			activity.pinTimer.cancel();
		activity.verifying = true;
		// The timer receives this task, through which it reaches the activity and its state.
		activity.pinTimer = new PinCountDownTimer(this).start();
	}
}
