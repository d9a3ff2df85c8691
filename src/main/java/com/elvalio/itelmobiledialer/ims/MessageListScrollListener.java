/*
 * Drives paging of the message list. Once the user has scrolled, reaching row 0 while the loaded
 * rows fill every requested page raises the page count and marks loader 0 as changed, which
 * reloads it with a larger limit.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

/**
 * Scrolling the list to its top loads the next older 50 messages, once the loaded pages are full;
 * thumbnails wait during a fling.
 */
final class MessageListScrollListener implements AbsListView.OnScrollListener {
	final SendMessageActivity activity;
	/**
	 * Stays false until the first non-idle state, so onScroll calls made while the list first lays
	 * out at row 0 load nothing; it is never reset.
	 */
	private boolean scrolled;

	MessageListScrollListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_IDLE)
			scrolled = true;
		// Any state other than a fling, idle included, resumes thumbnail work.
		activity.thumbnailLoader.setWorkPaused(scrollState == SCROLL_STATE_FLING);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrolled && firstVisibleItem == 0 && !activity.atListEnd
				&& totalItemCount >= activity.requestedPages * activity.pageSize) {
			// With 1 page of 50, 50 rows ask for page 2; 37 rows mean fewer than a page exist, so
			// nothing more is asked.
			activity.requestedPages++;
			activity.getSupportLoaderManager().getLoader(0).onContentChanged();
		}
	}
}
