package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Wraps the invite screen's status image update in a Runnable. The view is looked up each time it
 * runs.
 */
final class InviteRegistrationStatusRunnable implements Runnable
{
	/** Stores a reference to the outer class. */
	final InviteFriendsActivity activity;

	/** Stores the resource id of the status image. */
	final int resourceId;

	/**
	 * Constructs a new InviteRegistrationStatusRunnable.
	 * 
	 * @param activity  The invite friends screen.
	 * @param resourceId  The image status resource id.
	 */
	InviteRegistrationStatusRunnable(InviteFriendsActivity activity, int resourceId)
	{
		this.activity = activity;
		this.resourceId = resourceId;
	}

	/** {@inheritDoc} */
	public final void run()
	{
		((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(this.resourceId);
	}
}
