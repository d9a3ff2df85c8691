/*
 * Called when the service is created. Clears the static stopped and serviceDestroyed flags and
 * copies the provider's current static STUN info into the service.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Resets the service's state when it is created. */
final class ServiceInitializer {
    final DialerService service;

    ServiceInitializer(DialerService service) {
        this.service = service;
    }

    void initialize() {
        DialerService.stopped = false;
        RootActivity.serviceDestroyed = false;
        // the flags known so far, until the switch answers (onStunProcessed)
        service.stunInfo = SIPProvider.getStunInfo();
    }
}
