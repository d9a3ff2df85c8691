/*
 * Forward action of the message options popup. It copies the long-pressed message's text into the
 * static compose text and sets the static contact-pick flag, leaving the pick itself to code that
 * runs after the popup closes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Forwards the message: once the popup closes a contact is picked, whose chat opens with it. */
final class OptionsForwardListener implements View.OnClickListener {
	final MessageOptionsPopup popup;

	OptionsForwardListener(MessageOptionsPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onClick(View v) {
		SendMessageActivity.composeText = SendMessageActivity.forwardText;
		SendMessageActivity.pendingContactPick = true;
		popup.dismiss();
	}
}
