/*
 * Handles the broadcast HardwareVideoPlayer sends after its decoder fails, switching playback to
 * software decoding on the same video surface.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;

/**
 * The device's decoder failed: the far end's video goes on with the FFmpeg decoder, and later
 * calls start with it.
 */
final class OpenDecoderReceiver extends BroadcastReceiver {
    final VideoCallFrameActivity activity;

    OpenDecoderReceiver(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        // commit() writes at once, so VideoPlayerCallback reads FFMPEG for every later call; the
        // current playback is stopped before a new one starts on the existing holder with hardware
        // false.
        activity.prefs.edit().putString(VideoSupport.H264_LIBRARY, VideoSupport.FFMPEG).commit();
        activity.playback.stop();
        activity.startPlaying(new RenderingSurface(activity.videoView.getHolder()), false);
    }
}
