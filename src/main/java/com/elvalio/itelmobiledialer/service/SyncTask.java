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
        SIPProvider p = service.sipProvider; // CleanupThread may clear the field meanwhile
        if (p == null || !SIPProvider.registered)
            return;
        Set<String> numbers = new LinkedHashSet<>();
        Cursor c = service.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, null);
        if (c != null) {
            while (c.moveToNext())
                numbers.add(service.db.formatNumber(c.getString(0)));
            c.close();
        }
        if (!numbers.isEmpty())
            p.sync(TextUtils.join(",", numbers));
    }
}
