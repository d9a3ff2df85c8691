/*
 * Immutable value for one more page cell; MorePageActivity creates one per grid entry, in display
 * order.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;

/**
 * One cell of the more page: icon, title and what a click does.
 */
final class MorePageItem
{
	final int iconResId;
	final CharSequence title;
	/** A screen to start, or (no component) the top-up request, sent with the voucher code asked first. */
	final Intent action;

	MorePageItem(int iconResId, CharSequence title, Intent action)
	{
		this.iconResId = iconResId;
		this.title = title;
		this.action = action;
	}
}
