/*
 * Posted through the video screen's postStopPlayback from the surface and kill paths; it stops the
 * packet loop, then stops and releases the player.
 */
package com.elvalio.itelmobiledialer.video;

/** Stops receiving and decoding the far end's video, on the main thread. */
final class StopPlaybackRunnable implements Runnable {
    final VideoCallFrameActivity activity;

    StopPlaybackRunnable(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Either object may be null; that part is then skipped.
        if (activity.playback != null) {
            activity.playback.stop();
        }
        if (activity.player != null) {
            activity.player.stop();
            activity.player.release();
        }
    }
}
