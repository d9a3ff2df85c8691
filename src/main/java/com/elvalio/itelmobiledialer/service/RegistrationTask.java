/*
 * Holds the static registerLock while it marks the service running, creates and starts a provider
 * on the first run, and sends a registration request on every run.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.SocketException;

/** Connects to the switch from the settings (once) and registers. */
final class RegistrationTask implements Runnable {
    final DialerService service;

    RegistrationTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        synchronized (DialerService.registerLock) {
            DialerService.isRunning = true;
            try {
                if (service.sipProvider == null) {
                    SIPProvider provider = new SIPProvider(service, service.getSwitchIp(), service.getSwitchPort());
                    provider.start();
                    // Assigned only after start succeeds. A failed socket open therefore leaves
                    // the field null, and the next run tries again.
                    service.sipProvider = provider;
                }
                service.sipProvider.register();
            } catch (SocketException e) {
                Log.e("DialerService", "registration", e);
            }
        }
    }
}
