/*
 * Reads the activity's participant numbers and group name when it runs, not when it is created, so
 * it uses their values at that moment.
 */
package com.elvalio.itelmobiledialer.ims;

/** Asks the service to create the new chat's group from its numbers and name. */
final class CreateGroupRunnable implements Runnable {
	final SendMessageActivity activity;

	CreateGroupRunnable(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		SendMessageActivity.createGroup(activity, activity.participantNumbers, activity.groupName);
	}
}
