/*
 * Starts a stored call intent from the service.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Intent;

/** Places the call-through call over the phone network. */
final class DelayedCallTask implements Runnable {
    final DialerService service;
    final Intent callIntent;

    DelayedCallTask(DialerService service, Intent callIntent) {
        this.service = service;
        this.callIntent = callIntent;
    }

    public void run() {
        // Starting from a service context needs the intent to carry FLAG_ACTIVITY_NEW_TASK; the
        // caller sets the intent up.
        service.startActivity(callIntent);
    }
}
