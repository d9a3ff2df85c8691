/*
 * Shows a short toast with the chat_list_start text over the chat activity; being a Runnable, it
 * can be handed on and run later.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/** Tells the user that the list holds the conversation from its start. */
final class ListEndRunnable implements Runnable {
	final SendMessageActivity activity;

	ListEndRunnable(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(activity, R.string.chat_list_start, Toast.LENGTH_SHORT).show();
	}
}
