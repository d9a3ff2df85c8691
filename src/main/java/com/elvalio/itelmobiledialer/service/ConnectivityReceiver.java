/*
 * Reacts to connectivity broadcasts: with a network it re-registers on a background thread, and
 * without one it shows the unregistered image and status.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.util.ImageFileUtils;

/** Registers again when the network comes back; shows "unregistered" when it goes. */
final class ConnectivityReceiver extends BroadcastReceiver {
    final DialerService service;

    ConnectivityReceiver(DialerService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        // the sticky broadcast delivered on registering is the current state, not a change
        if (isInitialStickyBroadcast())
            return;
        // Any real change with a network present triggers re-registration.
        if (ImageFileUtils.isNetworkAvailable(service)) {
            DialerService.startBackgroundThread(service);
        } else {
            // The image and status text are updated without touching the provider.
            service.updateRegistrationImage(false);
            service.updateDisplayStatus(service.getStatusText(2));
        }
    }
}
