/*
 * Keeps the DialerService so that a client bound in the same process can reach it directly.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Binder;

/** The binder onBind hands to clients of the service. */
final class LocalBinder extends Binder {
    final DialerService service;

    LocalBinder(DialerService service) {
        this.service = service;
    }
}
