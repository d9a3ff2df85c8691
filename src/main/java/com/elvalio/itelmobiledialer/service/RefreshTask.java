/*
 * Requests the balance only when a provider exists and the static registered flag is set. If
 * either is missing, it calls startRegistration instead.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Asks for the balance when registered, else registers again. */
final class RefreshTask implements Runnable {
    final DialerService service;

    RefreshTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        if (service.sipProvider != null && SIPProvider.registered)
            service.sipProvider.requestBalance();
        else
            service.startRegistration();
    }
}
