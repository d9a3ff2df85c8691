/*
 * Shuts the switch connection down on a separate thread as the service goes.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Ends any call, unregisters, unpublishes and closes the switch connection when the service goes. */
final class CleanupThread extends Thread {
    final DialerService service;

    CleanupThread(DialerService service) {
        this.service = service;
    }

    public void run() {
        SIPProvider provider = service.sipProvider;
        // Clears the field first, so other code sees no provider while the shutdown runs.
        service.sipProvider = null;
        if (provider != null) {
            // A live call is ended before unregistering, and the connection is closed last.
            if (SIPProvider.callInProgress)
                provider.endCall();
            provider.stopRegistration();
            provider.unpublish();
            provider.close();
        }
    }
}
