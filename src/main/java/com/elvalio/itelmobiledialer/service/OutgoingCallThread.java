/*
 * A one-shot thread that has the service's provider place a call to the given number. If opening
 * the call's socket throws, it logs the error and tells the service the call finished.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import java.net.SocketException;

/** Places the switch call off the main thread. */
final class OutgoingCallThread extends Thread {
    final DialerService service;
    final String number;

    OutgoingCallThread(DialerService service, String number) {
        this.service = service;
        this.number = number;
    }

    public void run() {
        try {
            service.sipProvider.makeCall(number);
        } catch (SocketException e) {
            Log.e("DialerService", "call", e);
            service.callFinished();
        }
    }
}
