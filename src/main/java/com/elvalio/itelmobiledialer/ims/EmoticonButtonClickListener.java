/*
 * Passes the tapped view to the static toggleBottomPanel, which picks the panel from that view.
 * The class is not final, so another button can reuse this behaviour.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Shows or hides the tapped button's bottom panel, here the emoticon pad. */
class EmoticonButtonClickListener implements View.OnClickListener {
	final SendMessageActivity activity;

	EmoticonButtonClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SendMessageActivity.toggleBottomPanel(activity, v);
	}
}
