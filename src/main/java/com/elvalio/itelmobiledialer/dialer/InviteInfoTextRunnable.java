package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Wraps the invite screen's info text update in a Runnable so callers can post it to a Handler.
 */
final class InviteInfoTextRunnable implements Runnable
{
	/** Stores a reference to the outer class. */
	final InviteFriendsActivity activity;

	/** Stores the text to be displayed. */
	final CharSequence text;

	/**
	 * Constructs a new InviteInfoTextRunnable.
	 * 
	 * @param activity  The invite friends screen.
	 * @param text  The text to show on screen.
	 */
	InviteInfoTextRunnable(InviteFriendsActivity activity, CharSequence text)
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
