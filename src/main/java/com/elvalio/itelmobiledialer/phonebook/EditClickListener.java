/*
 * Opens the system contact editor for the contact currently shown in the details fragment.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.view.View;

/** Opens the phone's contact editor on the shown contact. */
final class EditClickListener implements View.OnClickListener {
    final ShowDetailsFragment fragment;

    EditClickListener(ShowDetailsFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        // The contact's URI is built from contactId at click time, so it follows whichever contact
        // the fragment shows now.
        fragment.startActivity(new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(Contacts.CONTENT_URI, fragment.contactId)));
    }
}
