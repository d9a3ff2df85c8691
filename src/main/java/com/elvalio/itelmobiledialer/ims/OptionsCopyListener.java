/*
 * Copy action of the message options popup. It puts the text last stored by the long-press handler
 * on the clipboard as plain text labelled "message", confirms with a toast, and closes the popup.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/** Copies the message the popup was opened for to the clipboard. */
final class OptionsCopyListener implements View.OnClickListener {
	final MessageOptionsPopup popup;

	OptionsCopyListener(MessageOptionsPopup popup) {
		this.popup = popup;
	}

	/**
	 * forwardText holds the whole stored content, so copying a file message copies its "[file]:"
	 * text.
	 */
	@Override
	public void onClick(View v) {
		((ClipboardManager) popup.context.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("message", SendMessageActivity.forwardText));
		Toast.makeText(popup.context, R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
		popup.dismiss();
	}
}
