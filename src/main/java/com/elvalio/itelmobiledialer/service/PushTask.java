/*
 * Passes the push text it was built with to the service's updateInfo, and holds no other state.
 */
package com.elvalio.itelmobiledialer.service;

/** Shows a push's text on the dialpad's info line. */
final class PushTask implements Runnable {
    final DialerService service;
    final String message;

    PushTask(DialerService service, String message) {
        this.service = service;
        this.message = message;
    }

    public void run() {
        service.updateInfo(message);
    }
}
