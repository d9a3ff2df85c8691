/*
 * Clears the fragment's selection, then, only when the select-all box is ticked, walks the whole
 * cursor adding each row's key, and finally redraws the list. Unticking therefore leaves the
 * selection empty.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.view.View;

/** Select-all in the history tab ticks (or clears) every loaded row. */
final class SelectAllClickListener implements View.OnClickListener {
    final ImsHistoryFragment fragment;

    SelectAllClickListener(ImsHistoryFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.selectedIds.clear();
        Cursor c = fragment.cursor;
        if (fragment.selectAllCheckBox.isChecked() && c.moveToFirst()) {
            do {
                String key = c.getString(c.getColumnIndex("groupid"));
                // A row's key is its groupid, or its number when groupid is null, so group threads
                // and one-to-one threads share one key set.
                fragment.selectedIds.add(key != null ? key : c.getString(c.getColumnIndex("number")));
            } while (c.moveToNext());
        }
        fragment.historyAdapter.notifyDataSetChanged();
    }
}
