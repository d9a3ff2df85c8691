/*
 * Records the list's scroll state so the adapter can query it while binding rows. When a fling
 * stops, it asks the adapter to rebind all visible rows.
 */
package com.elvalio.itelmobiledialer.util;

import android.support.v4.widget.CursorAdapter;
import android.widget.AbsListView;

/**
 * Tracks a list's scroll state for its adapter, which shows placeholders during a fling; when the fling
 * ends the rows are bound again with their pictures.
 */
public final class EndlessScrollListener implements AbsListView.OnScrollListener {
    final CursorAdapter adapter;
    private int scrollState = SCROLL_STATE_IDLE;

    public EndlessScrollListener(CursorAdapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return scrollState;
    }

    public void onScrollStateChanged(AbsListView view, int state) {
        // True only when leaving FLING: FLING to IDLE or to TOUCH_SCROLL causes a rebind, while
        // IDLE to FLING does not.
        boolean flingEnded = scrollState == SCROLL_STATE_FLING && state != SCROLL_STATE_FLING;
        scrollState = state;
        if (flingEnded)
            adapter.notifyDataSetChanged();
    }

    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        // Paging is driven by the adapters' binds.
    }
}
