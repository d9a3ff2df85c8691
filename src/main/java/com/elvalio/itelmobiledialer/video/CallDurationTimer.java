/*
 * After start(), run re-posts itself on the video screen's main handler every second, and cancel()
 * removes the pending post; time is always measured from startTime, so late posts never add up to
 * drift.
 */
package com.elvalio.itelmobiledialer.video;

/** Shows the call's running time (mm:ss) on the video screen, once a second. */
final class CallDurationTimer implements Runnable {
    final VideoCallFrameActivity activity;
    long startTime;

    CallDurationTimer(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    void start() {
        startTime = System.currentTimeMillis();
        run();
    }

    void cancel() {
        activity.mainHandler.removeCallbacks(this);
    }

    public void run() {
        // Example: 125 s gives "02:05"; minutes do not roll into hours, so 3725 s gives "62:05".
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        activity.timerView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        activity.mainHandler.postDelayed(this, 1000);
    }
}
