/*
 * Sets the static stopped flag first, then sends UNREGISTER and UNPUBLISH if a provider exists.
 * stopSelf comes last and runs even when there is no provider.
 */
package com.elvalio.itelmobiledialer.service;

/** Unregisters, unpublishes and stops the service. */
final class StopTask implements Runnable {
    final DialerService service;

    StopTask(DialerService service) {
        this.service = service;
    }

    public void run() {
        DialerService.stopped = true;
        if (service.sipProvider != null) {
            service.sipProvider.stopRegistration();
            service.sipProvider.unpublish();
        }
        service.stopSelf();
    }
}
