/*
 * Final shutdown path of the video call screen: marks the call ended, queues the playback stop,
 * calls releaseWifiLock and finishes, whether the kill came from an encoder error or a call end.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

/** Closes the video screen on "kill_video_activity", showing the "video_crashed" message if any. */
final class KillVideoReceiver extends BroadcastReceiver {
    final VideoCallFrameActivity activity;

    KillVideoReceiver(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("video_crashed");
        // TextUtils.isEmpty is true for null as well as "", so kills sent with an empty message
        // show nothing.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        activity.callEnded = true;
        activity.postStopPlayback();
        activity.releaseWifiLock();
        activity.finish();
    }
}
