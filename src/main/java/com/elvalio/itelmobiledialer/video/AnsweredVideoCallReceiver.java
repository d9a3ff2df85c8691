/*
 * Relays service broadcasts to the outgoing video screen, which registers it in onCreate and
 * unregisters it in onDestroy; it writes the screen's statusView and calls its openCallScreen or
 * finish.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hears the service for the outgoing video screen: status text, answer (1) or refusal (0), call end. */
final class AnsweredVideoCallReceiver extends BroadcastReceiver {
    final OutgoingVideoCallerAcitivity activity;

    AnsweredVideoCallReceiver(OutgoingVideoCallerAcitivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        // The checks run in this order, so a broadcast carrying display_status only updates the
        // text even if it also carries video_accept; any video_accept other than "1" closes the
        // screen.
        if (intent.hasExtra("display_status")) {
            activity.statusView.setText(intent.getStringExtra("display_status"));
        } else if ("1".equals(intent.getStringExtra("video_accept"))) {
            activity.openCallScreen();
        } else if (intent.hasExtra("video_accept") || intent.hasExtra("call_finish")) {
            activity.finish();
        }
    }
}
