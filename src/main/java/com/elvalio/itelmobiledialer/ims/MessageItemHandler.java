/*
 * Long-click handler shared by every message row's text and thumbnail. It finds the pressed row's
 * cursor through the list and the adapter, stores that message's id and content, and anchors the
 * options popup to the pressed view.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.view.View;

/** A long press on a message opens the options popup for it. */
final class MessageItemHandler implements View.OnLongClickListener {
	final SendMessageActivity activity;

	MessageItemHandler(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		// getPositionForView gives the row that holds v, and the adapter returns its cursor moved
		// to that row.
		Cursor c = (Cursor) activity.messageAdapter.getItem(activity.messageList.getPositionForView(v));
		// The popup's listeners read the message from these statics.
		SendMessageActivity.selectedMessageId = c.getLong(c.getColumnIndex("_id"));
		SendMessageActivity.forwardText = c.getString(c.getColumnIndex("messagecontent"));
		activity.optionsPopup.showAsDropDown(v);
		// Consumes the press so that no click follows it.
		return true;
	}
}
