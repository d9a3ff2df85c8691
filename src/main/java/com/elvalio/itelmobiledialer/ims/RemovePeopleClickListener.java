/*
 * Closes the options panel, then starts IMSPeopleSelectionActivity for a result, passing the open
 * chat's static group id as the "groupid" extra.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** Opens the people picker on the group's members; those picked are removed (request 1002). */
final class RemovePeopleClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	RemovePeopleClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleOptionsLayout();
		activity.startActivityForResult(new Intent(activity, IMSPeopleSelectionActivity.class)
				.putExtra("groupid", SendMessageActivity.groupId), 1002);
	}
}
