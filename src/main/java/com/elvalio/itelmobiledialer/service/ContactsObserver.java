/*
 * Runs the service's contact sync whenever the observed contacts change.
 */
package com.elvalio.itelmobiledialer.service;

import android.database.ContentObserver;

/** Syncs the contacts with the switch whenever they change, to learn which are users. */
final class ContactsObserver extends ContentObserver {
    final DialerService service;

    ContactsObserver(DialerService service) {
        // With no handler, onChange is called directly on the thread that delivers the
        // notification, not on the main thread.
        super(null);
        this.service = service;
    }

    public void onChange(boolean selfChange) {
        service.runSyncTask();
    }
}
