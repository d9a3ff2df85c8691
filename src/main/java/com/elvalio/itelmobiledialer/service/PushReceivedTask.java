/*
 * Chooses by the static SIPProvider.registered flag. When it is set, it runs the service's poll
 * task directly on the current thread; otherwise it starts registration.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** A push woke the service: register (the switch then delivers what waits), or poll when registered. */
final class PushReceivedTask implements Runnable {
    final DialerService service;

    PushReceivedTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        if (SIPProvider.registered)
            service.pollTask.run();
        else
            service.startRegistration();
    }
}
