/*
 * Handles the leave-group option. It closes the options panel first, then sends a "leavegroup"
 * request naming the open chat's static group id through the activity's static dialer link.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Asks the service to leave the group; its group_left broadcast then updates the chat. */
final class LeaveChatClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	LeaveChatClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleOptionsLayout();
		SendMessageActivity.sendToDialer(activity, "leavegroup", SendMessageActivity.groupId);
	}
}
