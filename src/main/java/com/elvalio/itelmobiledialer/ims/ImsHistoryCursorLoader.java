/*
 * Runs the history query on a background thread and hands the cursor back through the loader
 * framework, with a row limit and optional search text fixed when the loader is built. When built
 * for an ImsHistoryFragment, it also writes the delivered cursor and its row count into that
 * fragment, and the next loader sizes its page from that count.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;

/** Loads the last message of each conversation and group, newest first, up to a limit. */
final class ImsHistoryCursorLoader extends AsyncTaskLoader<Cursor> {
    /**
     * Null for the conversations tab, which then gets nothing written back.
     */
    final ImsHistoryFragment fragment;
    private final String search;
    private final int limit;

    /** The history tab's next page: 50 rows more than it has, matching its search text. */
    ImsHistoryCursorLoader(ImsHistoryFragment fragment, Context context) {
        // For example, 100 rows held with a pageSize of 50 asks for 150.
        this(fragment, context, fragment.searchQuery, fragment.totalCount + fragment.pageSize);
    }

    ImsHistoryCursorLoader(ImsHistoryFragment fragment, Context context, String search, int limit) {
        super(context);
        this.fragment = fragment;
        this.search = search;
        this.limit = limit;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = CallHistoryManager.getInstance(getContext()).getHistory(search, limit);
        // Runs the query here, off the main thread.
        cursor.getCount();
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (fragment != null) {
            fragment.cursor = cursor;
            // Set before the base delivery, so the fragment already holds the new count when its
            // callbacks run.
            fragment.totalCount = cursor.getCount();
        }
        super.deliverResult(cursor);
    }

    @Override
    protected void onStartLoading() {
        // Every start runs the query again; no earlier result is reused.
        forceLoad();
    }
}
