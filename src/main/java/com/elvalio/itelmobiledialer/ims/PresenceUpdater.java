/*
 * Runnable that sets the send button's image to the id fixed at construction, so each instance
 * always applies the same image.
 */
package com.elvalio.itelmobiledialer.ims;

/** Shows on the send button whether the dialer is registered (active or inactive image). */
final class PresenceUpdater implements Runnable {
	final SendMessageActivity activity;
	final int imageId;

	PresenceUpdater(SendMessageActivity activity, int imageId) {
		this.activity = activity;
		this.imageId = imageId;
	}

	@Override
	public void run() {
		activity.sendButton.setImageResource(imageId);
	}
}
