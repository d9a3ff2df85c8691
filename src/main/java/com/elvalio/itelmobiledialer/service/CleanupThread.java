package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Ends any call, unregisters, unpublishes and closes the switch connection when the service goes. */
final class CleanupThread extends Thread {
    final DialerService service;

    CleanupThread(DialerService service) {
        this.service = service;
    }

    public void run() {
        SIPProvider p = service.sipProvider;
        service.sipProvider = null;
        if (p != null) {
            if (SIPProvider.callInProgress)
                p.endCall();
            p.stopRegistration();
            p.unpublish();
            p.close();
        }
    }
}
