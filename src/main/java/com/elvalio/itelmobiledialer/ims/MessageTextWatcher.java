/*
 * Keeps exactly one of the send and sound buttons visible, depending on whether the input holds
 * any non-blank text after each edit.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/** With file transfer on, typed text shows the send button in place of the sound button. */
final class MessageTextWatcher implements TextWatcher {
	final SendMessageActivity activity;

	MessageTextWatcher(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimmed first, so text of only spaces or newlines counts as empty: "  " shows the sound
		// button, " hi" the send button.
		boolean empty = s.toString().trim().length() == 0;
		activity.sendButton.setVisibility(empty ? View.GONE : View.VISIBLE);
		activity.soundButton.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// only the text after the change matters
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// handled in afterTextChanged
	}
}
