/*
 * Lets the user tick contacts and returns them to the caller. query builds the list from the
 * store: all friends, or, for an existing group, a MatrixCursor of its members without the user's
 * own number, each with a contact name and presence. A local receiver, registered from onCreate to
 * onDestroy, records any number whose presence changed and swaps in a fresh cursor. The adapter
 * keeps the ticked numbers, and OK returns them together with the group name field's text. The
 * static numbersToRefresh list is shared by every instance of this activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;

/**
 * People picker: the friends (or, with extra "groupid", that group's other members) to tick. OK returns
 * "selectednumbers" and the typed "groupname"; cancel returns RESULT_CANCELED.
 */
public class IMSPeopleSelectionActivity extends Activity implements View.OnClickListener {
    /** Numbers whose presence changed: their pictures are fetched again on the next bind. */
    static final ArrayList<String> numbersToRefresh = new ArrayList<String>();
    ProfileImageHelper imageLoader;
    private ContactSelectionAdapter adapter;
    private EditText groupName;
    private String groupId;

    /**
     * Broadcasts without a "presence_changed" number are ignored. Any other broadcast requeries
     * the whole list rather than updating one row.
     */
    private final BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra("presence_changed");
            if (number != null) {
                numbersToRefresh.add(number);
                // changeCursor closes the previous cursor. The ticks live in the adapter's own
                // list, so a requery does not lose them.
                adapter.changeCursor(query());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_people_selection);
        imageLoader = new ProfileImageHelper(this);
        groupId = getIntent().getStringExtra("groupid");
        groupName = (EditText) findViewById(R.id.group_name);
        // Adding people to an existing group keeps the group's name, so the name field is hidden.
        if (groupId != null)
            groupName.setVisibility(View.GONE);
        adapter = new ContactSelectionAdapter(this);
        adapter.changeCursor(query());
        ((ListView) findViewById(R.id.people_list)).setAdapter(adapter);
        findViewById(R.id.selection_ok).setOnClickListener(this);
        findViewById(R.id.selection_cancel).setOnClickListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
        // Passing null closes the last cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private Cursor query() {
        CallHistoryManager db = CallHistoryManager.getInstance(this);
        if (groupId == null)
            return db.getFriends(null);
        // CursorAdapter needs an "_id" column. Each row's id is the row count before it is added,
        // so members A, own number and B get ids 0 and 1.
        MatrixCursor members = new MatrixCursor(new String[] { "_id", "number", "name", "presencestate", "presencenote" });
        // The user's own number is read from "username", and any member equal to it is skipped.
        String own = getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("username", "");
        for (String number : db.getGroupMembers(groupId))
            if (!number.equals(own))
                members.addRow(new Object[] { members.getCount(), number, ContactUtils.getContactName(this, number),
                        db.getPresence(number), "" });
        return members;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.selection_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (adapter.getSelectedNumbers().isEmpty()) {
            Toast.makeText(this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
        } else {
            // The ticked numbers go back as a string ArrayList, together with the name field's
            // current text.
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("selectednumbers", adapter.getSelectedNumbers())
                    .putExtra("groupname", groupName.getText().toString()));
            finish();
        }
    }
}
