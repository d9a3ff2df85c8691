/*
 * Handles row taps for both the history adapter and the conversations adapter, reading selection
 * mode from whichever fragment owns the adapter. In selection mode a tap toggles the row's box,
 * and the box's check listener updates the selection. Outside selection mode a tap opens
 * SendMessageActivity for the row.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.CheckBox;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/** A tap on a history row: ticks it in selection mode, else opens its chat. */
final class HistoryItemClickListener implements View.OnClickListener {
    final CursorAdapter adapter;
    private final String groupId, number;

    HistoryItemClickListener(CursorAdapter adapter, long id, String groupId, String number) {
        this.adapter = adapter;
        this.groupId = groupId;
        this.number = number;
    }

    public void onClick(View v) {
        // Any adapter other than ImsHistoryAdapter is cast to MessageHistoryAdapter, so only these
        // two may be passed in.
        boolean selecting = adapter instanceof ImsHistoryAdapter ? ((ImsHistoryAdapter) adapter).fragment.selectionMode
                : ((MessageHistoryAdapter) adapter).fragment.selectionMode;
        if (selecting) {
            ((CheckBox) v.findViewById(R.id.item_select)).toggle();
            return;
        }
        // The chat receives either "groupid" with the members looked up now, or a single "number",
        // never both.
        Intent intent = new Intent(v.getContext(), SendMessageActivity.class);
        // the chat takes a group chat by its members
        if (groupId != null)
            intent.putExtra("groupid", groupId).putExtra("selectednumbers",
                    CallHistoryManager.getInstance(v.getContext()).getGroupMembers(groupId));
        else
            intent.putExtra("number", number);
        // Starting from the view's context opens the chat over whichever activity holds the list.
        v.getContext().startActivity(intent);
    }
}
