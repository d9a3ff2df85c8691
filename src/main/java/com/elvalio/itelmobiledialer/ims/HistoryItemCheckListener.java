/*
 * Maps a history row's box change to a key and updates the fragment's selectedIds. Clearing any
 * row also clears the select-all box.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.widget.CompoundButton;

/** Keeps the history tab's selectedIds (group id, or number for one-to-one) in step with a row's box. */
final class HistoryItemCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ImsHistoryAdapter adapter;

    HistoryItemCheckListener(ImsHistoryAdapter adapter) {
        this.adapter = adapter;
    }

    public void onCheckedChanged(CompoundButton box, boolean checked) {
        ImsHistoryFragment fragment = adapter.fragment;
        int position = fragment.historyList.getPositionForView(box);
        // A recycled row being bound is not in the list: its box follows selectedIds.
        if (position < 0)
            return;
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        // A row with a group id is keyed by that id. A null group id marks a one-to-one row, which
        // is keyed by its number instead.
        String key = cursor.getString(cursor.getColumnIndex("groupid"));
        if (key == null)
            key = cursor.getString(cursor.getColumnIndex("number"));
        // Removing before adding keeps each key once. Unticking a row also unticks select-all,
        // because not every row is selected any more.
        fragment.selectedIds.remove(key);
        if (checked)
            fragment.selectedIds.add(key);
        else
            fragment.selectAllCheckBox.setChecked(false);
    }
}
