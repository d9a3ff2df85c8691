/*
 * Passes a tap on the send button to the static SendMessageActivity.sendMessage, for the activity
 * given at construction.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The send button sends the typed text. */
final class SendButtonClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	SendButtonClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SendMessageActivity.sendMessage(activity);
	}
}
