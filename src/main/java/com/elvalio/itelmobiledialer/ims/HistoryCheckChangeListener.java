/*
 * Updates the conversations fragment's selection from a row's box. Group rows are kept in one list
 * by group id, and one-to-one rows in another by number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.widget.CompoundButton;

import java.util.ArrayList;

/** Keeps the conversations tab's selected group ids or numbers in step with a row's box. */
final class HistoryCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final MessageHistoryAdapter adapter;
    private final String groupId;

    HistoryCheckChangeListener(MessageHistoryAdapter adapter, String groupId) {
        this.adapter = adapter;
        this.groupId = groupId;
    }

    public void onCheckedChanged(CompoundButton box, boolean checked) {
        ImsConversationFragment fragment = adapter.fragment;
        int position = fragment.listView.getPositionForView(box);
        // A recycled row being bound is not in the list: its box follows the selection.
        if (position < 0)
            return;
        Cursor cursor = adapter.getCursor();
        // The list position is used as the cursor position, which holds only while the list has no
        // header rows ahead of the cursor's rows.
        cursor.moveToPosition(position);
        ArrayList<String> selected = groupId != null ? fragment.selectedGroupIds : fragment.selectedNumbers;
        // For a one-to-one row, the number is read at the moment the box changes, not when the
        // listener was created.
        String key = groupId != null ? groupId : cursor.getString(cursor.getColumnIndex("number"));
        // Removing before adding keeps each key at most once in its list.
        selected.remove(key);
        if (checked)
            selected.add(key);
    }
}
