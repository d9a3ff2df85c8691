/*
 * Example: a tap 3 s after opening leaves 2000 ms < 5000 at the 5 s check, so nothing hides;
 * otherwise it delegates to a fresh ControlsHideTask, which moves itself to the main thread.
 */
package com.elvalio.itelmobiledialer.video;

import java.util.TimerTask;

/** The first hide, 5 s after the screen opens, unless a touch since then has put it off. */
final class InitialControlsHideTask extends TimerTask {
    final VideoCallFrameActivity activity;

    InitialControlsHideTask(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public void run() {
        if (System.currentTimeMillis() - activity.lastTouchTime >= 5000) {
            new ControlsHideTask(activity).run();
        }
    }
}
