/*
 * Fills each row of a contact picker from a cursor and tracks which numbers are checked. Each row
 * shows a name, a presence icon, a status note, a photo and an unread-message badge. newView
 * inflates the row and caches its views in a ContactViewHolder tag, and bindView reuses that
 * holder on every bind, including recycled rows. The checked numbers live in selectedNumbers:
 * bindView reads it to restore each box, and getSelectedNumbers hands it out.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.util.EmoticonFormatter;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;

final class ContactSelectionAdapter extends android.support.v4.widget.CursorAdapter {

    /**
     * Numbers of the rows currently checked. Each ContactCheckChangeListener reaches this list
     * through the adapter it is given.
     */
    ArrayList<String> selectedNumbers = null;
    final IMSPeopleSelectionActivity activity;

    public ContactSelectionAdapter(IMSPeopleSelectionActivity imsPeopleSelectionActivity) {
        // Starts with no cursor and no auto-requery, so the list shows no rows until a cursor is
        // supplied to the adapter.
        super(imsPeopleSelectionActivity, null, false);
        activity = imsPeopleSelectionActivity;
        selectedNumbers = new ArrayList<String>();
    }


    /**
     * Returns the live list itself rather than a copy, so the caller also sees later checks and
     * unchecks.
     */
    public ArrayList getSelectedNumbers() {
        return selectedNumbers;
    }

    public void bindView(View v, Context context, Cursor cursor) {
        ContactViewHolder contactViewHolder = (ContactViewHolder) v.getTag();

        String remoteParty = cursor.getString(cursor.getColumnIndex("number")); // remote party
        int contactState = cursor.getInt(cursor.getColumnIndex("presencestate"));
        String contactMsg = cursor.getString(cursor.getColumnIndex("presencenote"));

        String remotePartyName = cursor.getString(cursor.getColumnIndex("name"));

        // Falls back to the bare number when the name is null or empty.
        if (remotePartyName != null && !remotePartyName.equals("")) {
            contactViewHolder.nameText.setText(remotePartyName);
        } else
            contactViewHolder.nameText.setText(remoteParty);

        contactViewHolder.statusText.setText(EmoticonFormatter.getSmiledText(context, contactMsg));
        // Presence codes map as 1 online, 3 away and 2 busy; any other value, including 0, shows
        // offline.
        if (contactState == 1) {
            contactViewHolder.stateImage.setBackgroundResource(android.R.drawable.presence_online);
        } else if (contactState == 3) {
            contactViewHolder.stateImage.setBackgroundResource(android.R.drawable.presence_away);
        } else if (contactState == 2) {
            contactViewHolder.stateImage.setBackgroundResource(android.R.drawable.presence_busy);
        } else {
            contactViewHolder.stateImage.setBackgroundResource(android.R.drawable.presence_offline);
        }

        // A number listed in the shared numbersToRefresh set gets one load with the flag true and
        // is then removed from the set, so later binds of that contact pass false.
        if (IMSPeopleSelectionActivity.numbersToRefresh.contains(remoteParty)) {
            activity.imageLoader.loadImage(remoteParty, contactViewHolder.contactImage, true);
            IMSPeopleSelectionActivity.numbersToRefresh.remove(remoteParty);
        } else {
            activity.imageLoader.loadImage(remoteParty, contactViewHolder.contactImage, false);
        }

        int countNewMessage = CallHistoryManager.getInstance(activity).getUnreadMessageCount(remoteParty);

        // The badge is shown only when the contact has at least one unread message.
        if (countNewMessage > 0) {
            contactViewHolder.notificationText.setVisibility(View.VISIBLE);
            contactViewHolder.notificationText.setText(String.valueOf(countNewMessage));
        } else
            contactViewHolder.notificationText.setVisibility(View.GONE);

        v.setOnClickListener(new ContactRowClickListener(this, contactViewHolder));

        // The listener for this row's number is attached before setChecked. That way a recycled
        // row's old listener, which is tied to a different number, does not receive the restored
        // state.
        contactViewHolder.selectCheck.setOnCheckedChangeListener(new ContactCheckChangeListener(this, remoteParty));
        if (selectedNumbers.contains(remoteParty)) {
            contactViewHolder.selectCheck.setChecked(true);
        } else
            contactViewHolder.selectCheck.setChecked(false);

    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.ims_contact_selection_row, null);
        ContactViewHolder viewHolder = new ContactViewHolder();
        viewHolder.nameText = (TextView) v.findViewById(R.id.name);
        viewHolder.stateImage = (ImageView) v.findViewById(R.id.state);
        viewHolder.statusText = (TextView) v.findViewById(R.id.status);
        viewHolder.notificationText = (TextView) v.findViewById(R.id.notification);
        viewHolder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
        viewHolder.selectCheck = (CheckBox) v.findViewById(R.id.checkBoxSelection);
        // Caching the looked-up views in the tag spares bindView the findViewById calls on every
        // bind.
        v.setTag(viewHolder);
        return v;
    }
}
