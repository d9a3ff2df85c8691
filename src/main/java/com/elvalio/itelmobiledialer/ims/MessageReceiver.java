/*
 * Handles the service's broadcasts for the open chat in a fixed order. An "exit" extra closes the
 * activity and stops there. Otherwise a waiting group id is filled in, the peer's presence icon is
 * updated, and group changes refresh the header and the membership-dependent controls. A newly
 * arrived message is then flagged for scrolling, and every broadcast past the exit check ends by
 * marking loader 0 as changed so the messages reload.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/** Applies the service's chat broadcasts to the open chat, then reloads its messages. */
final class MessageReceiver extends BroadcastReceiver {
	/**
	 * Extras whose value names the group a change applies to; a match on any of them triggers the
	 * same refresh.
	 */
	private static final String[] GROUP_KEYS = { "update_group_info", "update_group_members",
			"update_group_name", "group_left", "group_joined" };
	final SendMessageActivity activity;

	MessageReceiver(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("exit")) {
			activity.finish();
			return;
		}
		CallHistoryManager db = CallHistoryManager.getInstance(activity);
		// A new group chat waits for its id: the group created next is its own.
		String created = intent.getStringExtra("com.elvalio.itelmobiledialer.message.group_created");
		if (created != null && SendMessageActivity.isGroupChat && SendMessageActivity.groupId == null) {
			SendMessageActivity.groupId = created;
			// From here on the chat has a group id, so the input is enabled and its hint cleared.
			activity.messageInput.setEnabled(true);
			activity.messageInput.setHint(null);
		}
		String number = intent.getStringExtra("presence_changed");
		if (number != null && number.equals(SendMessageActivity.peerNumber)) {
			// Presence 1 shows online, 2 busy and 3 away; any other value shows offline. A change
			// for any number other than the open peer's is ignored.
			int presence = db.getPresence(number);
			activity.presenceIcon.setImageResource(presence == 1 ? android.R.drawable.presence_online
					: presence == 2 ? android.R.drawable.presence_busy
					: presence == 3 ? android.R.drawable.presence_away : android.R.drawable.presence_offline);
		}
		// Read after the group_created step, so a group created by this same broadcast can already
		// match.
		String group = SendMessageActivity.groupId;
		for (String key : GROUP_KEYS) {
			// If several keys in one broadcast match, the same refresh runs once for each.
			if (group != null && group.equals(intent.getStringExtra(key))) {
				activity.groupName = db.getGroupName(group);
				activity.nameText.setText(activity.groupName);
				activity.participantNumbers = db.getGroupMembers(group);
				activity.updateParticipantLabel();
				// Only members keep the menu and the sending area.
				if (db.getMembershipStatus(group) == 1) {
					SendMessageActivity.showMessageSendingLayout(activity);
				} else {
					activity.menuImageView.setVisibility(View.GONE);
					activity.findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
				}
			}
		}
		// A newly arrived message is scrolled to like a sent one.
		if (SendMessageActivity.newMessageArrived) {
			// Cleared so that one arrival causes only one scroll.
			SendMessageActivity.newMessageArrived = false;
			SendMessageActivity.sendPending = true;
		}
		// Reached for every broadcast except exit, even when nothing above applied.
		activity.getSupportLoaderManager().getLoader(0).onContentChanged();
	}
}
