/*
 * Toggles the options layout first, so the options are put away when the picker opens. The picker
 * is started for a result so that the chat receives the ticked numbers.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** Opens the people picker; the picked numbers come back to onActivityResult (request 1001). */
final class AddPeopleClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	AddPeopleClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleOptionsLayout();
		activity.startActivityForResult(new Intent(activity, IMSPeopleSelectionActivity.class), 1001);
	}
}
