/*
 * Shows the service's "call in progress" status message as a long toast.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Refuses a second call while one is in progress, telling the user so. */
final class CallInProgressThread extends Thread {
    final DialerService service;

    CallInProgressThread(DialerService service) {
        this.service = service;
    }

    public void run() {
        // A toast needs a looper thread, so it is posted to the main thread rather than shown on
        // this one.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(service, service.getStatusText(8), Toast.LENGTH_LONG).show());
    }
}
