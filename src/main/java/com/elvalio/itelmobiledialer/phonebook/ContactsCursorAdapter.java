/*
 * Binds the phonebook's contact cursor to list rows and opens a contact's details on a tap.
 * bindView reads the row's display name, lookup key, photo id and _id from the cursor. It briefly
 * steps back one row to decide whether a letter header is needed. The fragment's contactCache,
 * shared under its own lock, decides the presence icon and free-call mark. onClick moves the same
 * cursor to the tapped row and passes the name and _id to the fragment's details listener. It also
 * tells the pager that the pick came from tab 1.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.ContactRecord;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Contact rows: the initial as a header where a new letter starts, the photo (placeholder while flinging),
 * the name with the friend's presence and the free-call mark. A tap shows the details.
 */
final class ContactsCursorAdapter extends CursorAdapter implements View.OnClickListener {
    final ContactsFragment fragment;

    /**
     * Starts with no cursor and no auto-requery, so the list is empty until the fragment supplies
     * a cursor.
     */
    ContactsCursorAdapter(ContactsFragment fragment) {
        super(fragment.getActivity(), null, false);
        this.fragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.phonebook_contact_row, parent, false);
        // The activated background is what setItemChecked in onClick lights up.
        row.setBackgroundResource(R.drawable.phonebook_list_background_activated);
        // One listener serves every row; onClick finds the row's position from the view itself.
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        int nameColumn = cursor.getColumnIndex("display_name");
        String name = cursor.getString(nameColumn);
        // Upper-casing makes "alice" and "Anna" share the header A.
        String initial = name.substring(0, 1).toUpperCase();
        // On the first row moveToPrevious fails and leaves the cursor before the start, so the
        // header always shows. Otherwise the previous name's initial is compared: "Anna" after
        // "Bob" differs, so A is shown.
        boolean newSection = !cursor.moveToPrevious()
                || !initial.equals(cursor.getString(nameColumn).substring(0, 1).toUpperCase());
        // Returns the cursor to the row being bound, since the _id, photo_id and lookup reads
        // below must come from it. This also works on the first row, going from before the start
        // back to 0.
        cursor.moveToNext();
        TextView header = (TextView) row.findViewById(R.id.header);
        header.setText(initial);
        header.setVisibility(newSection ? View.VISIBLE : View.GONE);

        ContactRecord friend;
        // The cache is read under its own lock, as other code holding that lock may be changing
        // it.
        synchronized (fragment.contactCache) {
            // A null entry means the contact is not a known friend.
            friend = (ContactRecord) fragment.contactCache.get(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        TextView nameView = (TextView) row.findViewById(R.id.tvName);
        nameView.setText(name);
        // No friend means no icon. Presence state 1 is online, 2 busy and 3 away, and any other
        // value, 0 included, is offline.
        nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, friend == null ? 0
                : friend.presenceState == 1 ? android.R.drawable.presence_online
                : friend.presenceState == 2 ? android.R.drawable.presence_busy
                : friend.presenceState == 3 ? android.R.drawable.presence_away : android.R.drawable.presence_offline, 0);
        ((ImageView) row.findViewById(R.id.callfree)).setImageResource(SIPProvider.freeCallEnabled && friend != null
                ? R.drawable.ic_phonebook_inaani : R.drawable.ic_phonebook_transparent);

        ImageView photo = (ImageView) row.findViewById(R.id.contact_image);
        Bitmap bitmap = null;
        // A photo is loaded only when the contact has one and the list is not flinging, which
        // keeps fast scrolls free of photo loads.
        if (!cursor.isNull(cursor.getColumnIndex("photo_id"))
                && fragment.scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            bitmap = ContactUtils.loadPhotoByLookup(context, cursor.getString(cursor.getColumnIndex("lookup")));
        // A missing photo, a skipped load or a failed load all fall back to the placeholder.
        if (bitmap == null)
            photo.setImageResource(R.drawable.pic_phonebook_no_image);
        else
            photo.setImageBitmap(bitmap);
    }

    /** Shows the tapped contact's details. */
    @Override
    public void onClick(View row) {
        int position = fragment.contactList.getPositionForView(row);
        Cursor cursor = getCursor();
        // This repositions the adapter's shared cursor. That is harmless for binding, because
        // CursorAdapter moves to each position before it binds a row.
        cursor.moveToPosition(position);
        Bundle args = new Bundle();
        args.putString("name", cursor.getString(cursor.getColumnIndex("display_name")));
        args.putLong("_id", cursor.getLong(cursor.getColumnIndex("_id")));
        // Keeps the tapped row highlighted through its activated background.
        fragment.contactList.setItemChecked(position, true);
        // Tab 1 identifies the contacts list, so the other list can drop its selection.
        fragment.contactClickedListener.onTabPageSelected(1);
        fragment.contactSelectedListener.showDetails(args);
    }
}
