/*
 * Runnable that sets the message list's selection from the loaded row count and the requested page
 * count.
 */
package com.elvalio.itelmobiledialer.ims;

/** After older messages load, keeps the message that was at the top in view. */
final class RestoreScrollPositionRunnable implements Runnable {
	final SendMessageActivity activity;

	RestoreScrollPositionRunnable(SendMessageActivity activity) {
		this.activity = activity;
	}

	/**
	 * With pageSize 50, 3 requested pages and 140 rows loaded, index 140 - 100 = 40 is selected,
	 * the first of the rows shown before.
	 */
	@Override
	public void run() {
		// The earlier pages held 50 messages each; the new rows come before them.
		activity.messageList.setSelection(activity.loadedCount - (activity.requestedPages - 1) * activity.pageSize);
	}
}
