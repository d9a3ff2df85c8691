/*
 * Connects the soft keyboard's send key to SendMessageActivity.sendMessage for the bound activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** The keyboard's send action sends the typed text. */
final class MessageEditorActionListener implements TextView.OnEditorActionListener {
	final SendMessageActivity activity;

	MessageEditorActionListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any other action returns false, so the editor's default handling of it still applies.
		if (actionId != EditorInfo.IME_ACTION_SEND)
			return false;
		SendMessageActivity.sendMessage(activity);
		return true;
	}
}
