package com.elvalio.itelmobiledialer.dialer;

import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Drives PIN verification. While verifying, it resends the request each tick; otherwise it stops
 * and reports failure unless signup succeeded.
 */
final class PinCountDownTimer extends CountDownTimer
{
	/** Stores a reference to the outer class. */
	final PinVerificationTask owner;

	/**
	 * Creates a new PinCountDownTimer.
	 * 
	 */
	PinCountDownTimer(PinVerificationTask owner)
	{
		// Create a CountDownTimer that counts down for 20 seconds and ticks every 2 seconds
		super(20000, 2000);
		this.owner = owner;
	}

	/** {@inheritDoc} */
	public final void onTick(long millisUntilFinished)
	{
		// This fires up to about 10 times in 20 seconds, each time sending one pinverification
		// request.
		if (this.owner.activity.verifying)
		{
			this.owner.activity.sendToService("requesttype",
					"pinverification");
			Log.d("Signup", "Sending intent mesage to Service for pinverification");
		}
		else
		{
			this.owner.activity.pinTimer.cancel();

			// show error message
			if (!this.owner.activity.signupDone)
			{
				Toast.makeText(this.owner.activity, R.string.invalid_password, Toast.LENGTH_LONG).show();

				this.owner.activity.onInvalidPin();
				this.owner.activity.stopWaiting();
				this.owner.activity.signupDone = false;
			}
		}
	}

	/** {@inheritDoc} */
	public final void onFinish()
	{

		// show error
		if (!this.owner.activity.signupDone)
		{
			// Timeout: 20 seconds passed without signupDone, so the same error is shown as for a
			// failed verification.
			Toast.makeText(this.owner.activity, R.string.invalid_password, Toast.LENGTH_LONG).show();

			this.owner.activity.onInvalidPin();
			this.owner.activity.stopWaiting();
			this.owner.activity.signupDone = false;
		}
	}
}
