/*
 * Runs registration on its own thread after the network returns.
 */
package com.elvalio.itelmobiledialer.service;

/** Registers again once the network is back (a new address for the switch). */
final class BackgroundThread extends Thread {
    final DialerService service;

    BackgroundThread(DialerService service) {
        this.service = service;
    }

    public void run() {
        // With no provider, registration starts from scratch; otherwise the service resets the
        // balance and re-registers.
        if (service.sipProvider == null)
            service.startRegistration();
        else
            DialerService.resetBalanceAndReRegister(service);
    }
}
