/*
 * Selects the last adapter row; the list runs oldest first, so that row is the newest message.
 */
package com.elvalio.itelmobiledialer.ims;

/** Scrolls the list to the newest message. */
final class ScrollToNewMessageRunnable implements Runnable {
	final SendMessageActivity activity;

	ScrollToNewMessageRunnable(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.messageList.setSelection(activity.messageAdapter.getCount() - 1);
	}
}
