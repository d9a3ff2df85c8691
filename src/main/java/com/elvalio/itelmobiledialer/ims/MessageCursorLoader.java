/*
 * Queries the open chat's messages off the main thread, sized by the activity's requested page
 * count, and records the row count in the activity. It reads the peer number and group id from
 * SendMessageActivity statics on each load, so a reload picks up a group id that arrives later.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;

/** Loads the open conversation's last requestedPages pages of 50 messages, oldest first (marked read). */
final class MessageCursorLoader extends AsyncTaskLoader<Cursor> {
	final SendMessageActivity activity;
	/**
	 * The cursor delivered last, closed once a newer one replaces it.
	 */
	private Cursor cursor;

	MessageCursorLoader(Context context, SendMessageActivity activity) {
		super(context);
		this.activity = activity;
		// The first load scrolls to the newest message.
		SendMessageActivity.sendPending = SendMessageActivity.setLoadRequested(activity);
	}

	@Override
	public Cursor loadInBackground() {
		// The query asks for requestedPages times pageSize messages, so two pages of 50 ask for
		// the last 100.
		String number = SendMessageActivity.peerNumber;
		// A group chat still waiting for its id has neither id nor number: no rows yet.
		Cursor c = CallHistoryManager.getInstance(getContext()).getMessages(number == null ? "" : number,
				SendMessageActivity.groupId, activity.requestedPages * activity.pageSize);
		// RestoreScrollPositionRunnable uses this count to keep the former top row in view.
		activity.loadedCount = c.getCount();
		return c;
	}

	@Override
	protected void onStartLoading() {
		// Every start queries again, and onContentChanged from the scroll listener or the receiver
		// forces a new load as well.
		forceLoad();
	}

	// The list moves to the new cursor before the old one is closed.
	@Override
	public void deliverResult(Cursor c) {
		Cursor old = cursor;
		cursor = c;
		super.deliverResult(c);
		if (old != null && old != c)
			old.close();
	}
}
