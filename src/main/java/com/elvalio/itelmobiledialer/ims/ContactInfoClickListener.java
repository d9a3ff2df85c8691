/*
 * Reads SendMessageActivity's static isGroupChat and peerNumber at click time, so it follows
 * whichever chat set them last. The peer's number goes to the contacts app as a tel: URI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

/** The contact bar shows a group's members, or the peer's contact (or offers to add it). */
final class ContactInfoClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	ContactInfoClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (SendMessageActivity.isGroupChat) {
			SendMessageActivity.showGroupMembersDialog(activity, activity.participantNumbers);
		} else {
			activity.startActivity(new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
					Uri.fromParts("tel", SendMessageActivity.peerNumber, null)));
		}
	}
}
