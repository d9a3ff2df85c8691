/*
 * Toggles the shown contact's starred flag in the system contacts provider and then has the owning
 * screen redraw the star. It works for either the details activity or the details fragment.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.Contacts;
import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactUtils;

/** The star: stars or unstars the shown contact in the phone's contacts, then redraws itself. */
final class FavouriteClickListener implements View.OnClickListener {
    final ShowDetailsActivity activity;
    final ShowDetailsFragment fragment;

    /**
     * Exactly one of activity and fragment is set; onClick checks the fragment first.
     */
    FavouriteClickListener(ShowDetailsActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    FavouriteClickListener(ShowDetailsFragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public void onClick(View v) {
        Context context = fragment != null ? fragment.getActivity() : activity;
        // The id goes into a string because the update's selection argument is a string.
        String id = "" + (fragment != null ? fragment.contactId : activity.contactId);
        ContentValues values = new ContentValues();
        // Flips the current state: a favourite gets 0 (unstarred), anything else gets 1.
        values.put(Contacts.STARRED, ContactUtils.isFavourite(context, id) ? 0 : 1);
        // Updates only the contact whose _id matches.
        context.getContentResolver().update(Contacts.CONTENT_URI, values, Contacts._ID + "=?", new String[] { id });
        // The star is redrawn after the provider write, so it reflects the new value.
        if (fragment != null)
            fragment.updateFavouriteState();
        else
            activity.updateFavouriteState();
    }
}
