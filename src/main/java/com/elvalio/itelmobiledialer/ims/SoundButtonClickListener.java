package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Shows or hides the voice note recorder. */
final class SoundButtonClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	SoundButtonClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SendMessageActivity.toggleBottomPanel(activity, v);
	}
}
