/*
 * A broadcast receiver that sets the static DialerService.directDialAllowed flag to true for any
 * intent it gets. It reads nothing from the intent and never uses its service field.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Sees the phone-network call placed for call-through go out and allows direct dialling again. */
final class NewOutgoingCallReceiver extends BroadcastReceiver {
    final DialerService service;

    NewOutgoingCallReceiver(DialerService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        DialerService.directDialAllowed = true;
    }
}
