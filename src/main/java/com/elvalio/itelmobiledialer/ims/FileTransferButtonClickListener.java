package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Shows or hides the share options panel. */
final class FileTransferButtonClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	FileTransferButtonClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SendMessageActivity.toggleBottomPanel(activity, v);
	}
}
