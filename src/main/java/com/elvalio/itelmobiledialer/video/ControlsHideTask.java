/*
 * Runs first on a java.util.Timer thread, then again on the main thread, where it starts the
 * slide-out animations; SlideDownAnimationListener later makes the views invisible, and the
 * VISIBLE check keeps hidden controls from animating again.
 */
package com.elvalio.itelmobiledialer.video;

import android.os.Looper;
import android.view.View;

import java.util.TimerTask;

/** Slides the call controls and the duration bar out of sight. */
final class ControlsHideTask extends TimerTask {
    final VideoCallFrameActivity activity;

    ControlsHideTask(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // the timer thread hands the hiding over to the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A TimerTask is a Runnable, so this same object can be posted; the second run finds
            // the main looper and touches the views there, as Android requires.
            activity.mainHandler.post(this);
            return;
        }
        // as InitialControlsHideTask: a hide set before the last tap gives way to the one that tap set
        if (activity.controlsLayout.getVisibility() == View.VISIBLE
                && System.currentTimeMillis() - activity.lastTouchTime >= 5000) {
            activity.controlsLayout.startAnimation(activity.slideDownButtons);
            activity.durationLayout.startAnimation(activity.slideUpDuration);
        }
    }
}
