package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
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
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                Phone.CONTACT_ID + "=?", new String[] { contactUri.getLastPathSegment() }, null);
        if (c == null)
            return null;
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
