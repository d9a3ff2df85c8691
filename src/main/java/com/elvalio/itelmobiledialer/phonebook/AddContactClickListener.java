/*
 * Asks the system for a new-contact editor with ACTION_INSERT on Contacts.CONTENT_URI, started
 * through the fragment; no result is requested.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.view.View;

/** Opens the phone's editor for a new contact. */
final class AddContactClickListener implements View.OnClickListener {
    final ContactsFragment fragment;

    AddContactClickListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.startActivity(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI));
    }
}
