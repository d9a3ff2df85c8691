/*
 * Reads every phone number from the contacts provider, normalizes each with the service's
 * formatNumber, and sends them all as one comma-joined SYNC through the provider. It does nothing
 * unless a provider exists and the registered flag is set.
 */
package com.elvalio.itelmobiledialer.service;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.LinkedHashSet;
import java.util.Set;

/** Sends the contacts' numbers to the switch, which answers with those that are users. */
final class SyncTask implements Runnable {
    final DialerService service;

    SyncTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        SIPProvider provider = service.sipProvider; // CleanupThread may clear the field meanwhile
        if (provider == null || !SIPProvider.registered)
            return;
        // A LinkedHashSet drops numbers that format the same, such as one number stored on two
        // contacts, and keeps the cursor's order.
        Set<String> numbers = new LinkedHashSet<>();
        Cursor cursor = service.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext())
                numbers.add(service.db.formatNumber(cursor.getString(0)));
            cursor.close();
        }
        // A null cursor or no contacts sends nothing.
        if (!numbers.isEmpty())
            provider.sync(TextUtils.join(",", numbers));
    }
}
