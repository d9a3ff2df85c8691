/*
 * A polling loop meant to run on its own thread. Each second it reads the service's provider and
 * the static registered flag, then sends a keep-alive or a registration retry, and sleeps. It ends
 * when DialerService.instance no longer points at its service, or when the thread is interrupted
 * during the sleep.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.SystemClock;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** While the service lives: a keep-alive every 30 s when registered, else registration retries with growing delay
 * (timed on the elapsed-time clock, which a change of the wall clock does not move). */
final class KeepAliveTask implements Runnable {
    final DialerService service;

    KeepAliveTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        long lastKeepAlive = SystemClock.elapsedRealtime();
        while (DialerService.instance == service) {
            SIPProvider provider = service.sipProvider;
            long now = SystemClock.elapsedRealtime();
            if (provider != null && SIPProvider.registered) {
                service.retryDelay = 2000;
                if (now - lastKeepAlive >= 30000) {
                    lastKeepAlive = now;
                    provider.keepAlive();
                }
            } else if (provider != null && provider.registering && now - service.lastRetryTime >= service.retryDelay) {
                service.lastRetryTime = now;
                // Doubles the wait before the next retry, capped at 60 s. Starting from 2000,
                // retries come 2, 4, 8, 16, 32, 60, 60 s apart, and the registered branch above
                // resets the wait to 2000.
                service.retryDelay = Math.min(service.retryDelay * 2, 60000);
                provider.register();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
