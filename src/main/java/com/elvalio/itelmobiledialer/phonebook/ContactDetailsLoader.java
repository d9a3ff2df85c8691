/*
 * Builds a MatrixCursor in the background. For each friend from CallHistoryManager it queries
 * PhoneLookup with the friend's number and adds a row keyed by the matching contact id, carrying
 * the presence state and note. Friends with no matching phone contact are left out. Every start
 * forces a fresh load, each delivered result makes the fragment's adapter redraw, and a reset
 * unregisters the presence receiver created with this loader.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.AsyncTaskLoader;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;

/** Loads the friends' presence keyed by the id of the phone contact holding their number. */
final class ContactDetailsLoader extends AsyncTaskLoader<Cursor> {

    final ContactsFragment fragment;
    final PresenceChangeReceiver receiver = new PresenceChangeReceiver(this);

    ContactDetailsLoader(ContactsFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    /** The fragment keeps the records; the rows shown then redraw their marks. */
    @Override
    public void deliverResult(Cursor data) {
        super.deliverResult(data);
        // Notified after super has passed the cursor on, so the redraw sees the new records.
        fragment.adapter.notifyDataSetChanged();
    }

    @Override
    public Cursor loadInBackground() {
        // The contact id fills _id, so rows can be matched to phone contacts.
        MatrixCursor records = new MatrixCursor(new String[] { "_id", "number", "presencestate", "presencenote" });
        Cursor friends = CallHistoryManager.getInstance(getContext()).getFriends(null);
        while (friends.moveToNext()) {
            String number = friends.getString(friends.getColumnIndex("number"));
            Cursor contact = getContext().getContentResolver().query(
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[] { PhoneLookup._ID }, null, null, null);
            // Only the first matching contact is used, so a number held by two contacts gives one
            // row.
            if (contact.moveToFirst())
                records.addRow(new Object[] { contact.getLong(0), number,
                        friends.getInt(friends.getColumnIndex("presencestate")),
                        friends.getString(friends.getColumnIndex("presencenote")) });
            // Each lookup cursor is closed before the next friend is queried.
            contact.close();
        }
        friends.close();
        return records;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached: every start reloads.
        forceLoad();
    }

    @Override
    protected void onReset() {
        receiver.unregister();
    }
}
