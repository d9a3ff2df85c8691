/*
 * Tracks the telephony call state in DialerService's static busy flag.
 */
package com.elvalio.itelmobiledialer.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/** Marks the service busy while a phone-network call rings or runs, so switch calls are turned away. */
final class CallStateListener extends PhoneStateListener {
    final DialerService service;

    CallStateListener(DialerService service) {
        this.service = service;
    }

    public void onCallStateChanged(int state, String incomingNumber) {
        // Busy is true for both ringing and off-hook, and false only when idle.
        DialerService.busy = state != TelephonyManager.CALL_STATE_IDLE;
    }
}
