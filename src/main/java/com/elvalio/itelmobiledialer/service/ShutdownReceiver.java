/*
 * Does no work on the broadcast thread. It posts the service's stop task to the worker handler,
 * which unregisters, unpublishes and calls stopSelf there.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Signs off from the switch and stops the service when the device shuts down. */
final class ShutdownReceiver extends BroadcastReceiver {
    final DialerService service;

    ShutdownReceiver(DialerService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        service.workerHandler.post(service.stopTask);
    }
}
