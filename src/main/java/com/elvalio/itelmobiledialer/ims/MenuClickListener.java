/*
 * Click handler that passes every click to the activity's toggleOptionsLayout and keeps no state
 * of its own.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Shows or hides the group options. */
final class MenuClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	MenuClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleOptionsLayout();
	}
}
