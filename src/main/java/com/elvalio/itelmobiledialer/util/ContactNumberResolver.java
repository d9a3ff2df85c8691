/*
 * Turns a contact URI, as returned by the phonebook picker, into one phone number, through one
 * shared instance.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/** Finds the phone number of a contact picked from the phonebook. */
public final class ContactNumberResolver {
    private static final ContactNumberResolver INSTANCE = new ContactNumberResolver();

    public static ContactNumberResolver getInstance() {
        return INSTANCE;
    }

    /** The first phone number of the contact at contactUri, or null when it has none. */
    public String getPhoneNumber(Context context, Uri contactUri) {
        // The URI's last path segment is taken as the contact id and matched against CONTACT_ID.
        // When the contact has several numbers, whichever row the provider returns first is used.
        return ContactUtils.first(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID + "=?",
                contactUri.getLastPathSegment());
    }
}
