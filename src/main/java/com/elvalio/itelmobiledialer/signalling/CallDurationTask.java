/*
 * Captures the wall-clock time when it is constructed. Each run formats the whole seconds elapsed
 * as minutes:seconds (125 s shows 02:05) and passes the text to displayDuration.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.TimerTask;

/** Sends the call screen the time since the call was answered, once a second. */
final class CallDurationTask extends TimerTask {
    final DialerService service;
    private final long start = System.currentTimeMillis();

    CallDurationTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        long seconds = (System.currentTimeMillis() - start) / 1000;
        service.displayDuration(String.format("%02d:%02d", seconds / 60, seconds % 60));
    }
}
