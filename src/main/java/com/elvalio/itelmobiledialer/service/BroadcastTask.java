package com.elvalio.itelmobiledialer.service;

/** Stores a number the switch reported as a user of the service. */
final class BroadcastTask implements Runnable {
    final DialerService service;
    final String number;

    BroadcastTask(DialerService service, String number) {
        this.service = service;
        this.number = number;
    }

    public void run() {
        service.saveNumber(number);
    }
}
