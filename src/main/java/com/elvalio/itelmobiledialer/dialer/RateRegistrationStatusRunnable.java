package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Wraps the Rate screen's status image update in a Runnable. The view is looked up each time it
 * runs.
 */
final class RateRegistrationStatusRunnable implements Runnable
{
	/** Stores a reference to the outer class. */
	final RateActivity activity;

	/** Stores the resource id of the status image. */
	final int resourceId;

	/**
	 * Constructs a new RateRegistrationStatusRunnable.
	 * 
	 * @param rateActivity  The Rate activity screen.
	 * @param resourceId  The image status resource id.
	 */
	RateRegistrationStatusRunnable(RateActivity rateActivity, int resourceId)
	{
		this.activity = rateActivity;
		this.resourceId = resourceId;
	}

	/** {@inheritDoc} */
	public final void run()
	{
		((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(this.resourceId);
	}
}
