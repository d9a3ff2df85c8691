package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Shows or hides the emoticon pad. */
final class EmoticonButtonClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	EmoticonButtonClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SendMessageActivity.toggleBottomPanel(activity, v);
	}
}
