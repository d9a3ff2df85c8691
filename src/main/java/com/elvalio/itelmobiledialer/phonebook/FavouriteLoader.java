/*
 * Queries the system contacts for starred rows (_id, name, lookup key), ordered by display name
 * using the locale's collation.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.CursorLoader;

/** Loads the starred contacts by name. */
final class FavouriteLoader extends CursorLoader {

    FavouriteLoader(FavouriteFragment fragment, Context context) {
        super(context, Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY },
                Contacts.STARRED + "=?", new String[] { "1" }, "display_name COLLATE LOCALIZED ASC");
    }
}
