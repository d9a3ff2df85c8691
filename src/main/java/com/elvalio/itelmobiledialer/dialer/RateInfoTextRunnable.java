package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Wraps the Rate screen's info text update in a Runnable so it can be posted to a Handler.
 */
final class RateInfoTextRunnable implements Runnable
{
	/** Stores a reference to the outer class. */
	final RateActivity activity;

	/** Stores the text to be displayed. */
	final CharSequence text;

	/**
	 * Constructs a new RateInfoTextRunnable.
	 * 
	 * @param rateActivity  The Rate activity screen.
	 * @param text  The text to show on screen.
	 */
	RateInfoTextRunnable(RateActivity rateActivity, CharSequence text)
	{
		this.activity = rateActivity;
		this.text = text;
	}

	/** {@inheritDoc} */
	public final void run()
	{
		((TextView) activity.findViewById(R.id.info)).setText(this.text);
	}
}
