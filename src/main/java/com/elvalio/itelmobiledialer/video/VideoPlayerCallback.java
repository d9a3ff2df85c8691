/*
 * Ties playback to the video SurfaceView's lifecycle: surfaceCreated picks the decoder and calls
 * startPlaying, surfaceDestroyed queues a stop through the screen, and size changes are only
 * logged.
 */
package com.elvalio.itelmobiledialer.video;

import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;

/** Starts the far end's video when its surface exists and stops it when the surface goes. */
final class VideoPlayerCallback implements SurfaceHolder.Callback {
    final VideoCallFrameActivity activity;

    VideoPlayerCallback(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // H.264 uses the device's decoder unless an earlier call fell back to FFmpeg; H.263 always FFmpeg
        boolean hardware = activity.codecType == 264 && !VideoSupport.FFMPEG.equals(
                activity.prefs.getString(VideoSupport.H264_LIBRARY, VideoSupport.HARDWARE));
        // Example: codecType 264 with the preference unset or HARDWARE gives true; once
        // OpenDecoderReceiver has stored FFMPEG it gives false.
        activity.startPlaying(new RenderingSurface(holder), hardware);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("VideoCallFrameActivity", "video surface " + width + "x" + height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Goes through postStopPlayback, so StopPlaybackRunnable runs later rather than inside
        // this callback.
        activity.postStopPlayback();
    }
}
