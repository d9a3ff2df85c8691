/*
 * Holds the name given at creation and sets it as the title when run; setTitle must run on the UI
 * thread.
 */
package com.elvalio.itelmobiledialer.ims;

/** Shows the user's display name as the chat's title. */
final class DisplayNameUpdater implements Runnable {
	final SendMessageActivity activity;
	final String display;

	DisplayNameUpdater(SendMessageActivity activity, String display) {
		this.activity = activity;
		this.display = display;
	}

	@Override
	public void run() {
		activity.setTitle(display);
	}
}
