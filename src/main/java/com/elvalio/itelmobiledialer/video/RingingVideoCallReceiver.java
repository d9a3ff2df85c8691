/*
 * Registered by IncomingVideoCallAcitivity for the service's broadcasts; only call_finish acts
 * here, every other extra is ignored.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Closes the incoming video screen when the caller gives up. */
final class RingingVideoCallReceiver extends BroadcastReceiver {
    final IncomingVideoCallAcitivity activity;

    RingingVideoCallReceiver(IncomingVideoCallAcitivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("call_finish")) {
            activity.finish();
        }
    }
}
