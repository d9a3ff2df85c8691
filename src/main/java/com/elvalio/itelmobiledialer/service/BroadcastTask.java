/*
 * Saves a number the service reports as a user and broadcasts "presence_changed" so phonebook
 * loaders reload.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/** Stores a number the switch reported as a user of the service. */
final class BroadcastTask implements Runnable {
    final DialerService service;
    final String number;

    BroadcastTask(DialerService service, String number) {
        this.service = service;
        this.number = number;
    }

    public void run() {
        service.saveNumber(number);
        // the phonebook's friends and free-call marks reload
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.messageintent").putExtra("presence_changed", number));
    }
}
