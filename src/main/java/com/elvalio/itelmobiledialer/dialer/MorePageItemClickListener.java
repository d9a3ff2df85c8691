/*
 * Click handler for a more page icon. It reaches the cell's holder through the icon's parent, then
 * either starts the intent's screen or opens the voucher dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.View;

/**
 * Runs the action of the more page cell whose icon was clicked.
 */
final class MorePageItemClickListener implements View.OnClickListener
{
	/** Stores a reference to the outer class. */
	final MorePageAdapter adapter;

	MorePageItemClickListener(MorePageAdapter adapter)
	{
		this.adapter = adapter;
	}

	public final void onClick(View v)
	{
		// The icon's parent is the cell, whose tag is the holder.
		Intent action = ((MorePageViewHolder) ((View) v.getParent()).getTag()).action;
		// An intent with no component, such as the top-up one, falls through to dialog 100.
		if (action.getComponent() != null)
			adapter.activity.startActivity(action);
		else
			adapter.activity.showDialog(100);
	}
}
