/*
 * Listens on the video call screen for the service's call_finish and turns it into the same kill
 * broadcast that KillVideoReceiver handles.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/** Hears the service on the video screen: when the call is over, the screen closes. */
final class DialerActionReceiver extends BroadcastReceiver {
    final VideoCallFrameActivity activity;

    DialerActionReceiver(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("call_finish")) {
            // Unregistered first so a repeated call_finish cannot send a second kill; the empty
            // message means no toast is shown.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
            VideoCallFrameActivity.broadcastKillVideo(activity, "");
        }
    }
}
