package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Wraps the About screen's info text update in a Runnable so it can be posted to a Handler.
 */
final class AboutInfoTextRunnable implements Runnable
{
	/** Stores a reference to the outer class. */
	final AboutActivity activity;

	/** Stores the text to be displayed. */
	final CharSequence text;

	/**
	 * Constructs a new AboutInfoTextRunnable.
	 * 
	 * @param activity  The About screen.
	 * @param text  The text to show on screen.
	 */
	AboutInfoTextRunnable(AboutActivity activity, CharSequence text)
	{
		this.activity = activity;
		this.text = text;
	}

	/** {@inheritDoc} */
	public final void run()
	{
		((TextView) activity.findViewById(R.id.info)).setText(this.text);
	}
}
