/*
 * Sends a POLL for the user through the service's provider, which must already exist.
 */
package com.elvalio.itelmobiledialer.service;

/** Asks the switch for the messages it stored while the user was away. */
final class PollTask implements Runnable {
    final DialerService service;

    PollTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        service.sipProvider.poll();
    }
}
