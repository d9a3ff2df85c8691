/*
 * Reads the "got_push" extra of the intent that started the service, records whether the service
 * was unregistered at that moment, and passes a non-empty message to the service's push task.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Handles the push the service is started with ("got_push"). */
final class GCMMessageReceiver {
    /** Set when a push found the service unregistered: it stops again after the call it was woken for. */
    static volatile boolean startedFromPush;

    static void processIntent(Intent intent) {
        // Set before the task runs, from the registration state at arrival.
        startedFromPush = !SIPProvider.registered;
        String message = intent.getStringExtra("got_push");
        // A missing or empty message starts no task; startedFromPush is still updated.
        if (message != null && message.length() > 0)
            DialerService.instance.runPushTask(message);
    }
}
