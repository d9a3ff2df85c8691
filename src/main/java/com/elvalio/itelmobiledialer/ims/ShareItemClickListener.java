/*
 * One listener is built per share-option row with that row's position fixed, and a tap passes the
 * position to the adapter owner's optionClickListener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Hands the tapped share option's position to the host activity. */
final class ShareItemClickListener implements View.OnClickListener {
	final ShareOptionsAdapter adapter;
	final int position;

	ShareItemClickListener(ShareOptionsAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		adapter.owner.optionClickListener.onMediaOptionSelected(position);
	}
}
