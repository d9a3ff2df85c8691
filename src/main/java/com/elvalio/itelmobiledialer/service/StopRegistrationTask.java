/*
 * Only forwards to the static DialerService.pauseRegistration with its service; all the work
 * happens there.
 */
package com.elvalio.itelmobiledialer.service;

/** The pause alarm fired: unregister and stop unless a call is in progress. */
final class StopRegistrationTask implements Runnable {
    final DialerService service;

    StopRegistrationTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        DialerService.pauseRegistration(service);
    }
}
