/*
 * For any broadcast it receives, asks the service for status text 8 and shows it as the display
 * status. The intent's contents are not read.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows "call in progress" on the dialpad when a call-through call goes out. */
final class OutgoingCallReceiver extends BroadcastReceiver {
    final DialerService service;

    OutgoingCallReceiver(DialerService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        service.updateDisplayStatus(service.getStatusText(8));
    }
}
