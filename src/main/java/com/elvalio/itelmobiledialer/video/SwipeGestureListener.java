/*
 * Gesture callbacks for the video view; a single tap and a fling both call toggleControls.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** A tap or a swipe on the video brings the controls back. */
final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    final VideoCallFrameActivity activity;

    SwipeGestureListener(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public boolean onSingleTapUp(MotionEvent e) {
        activity.toggleControls();
        // Returning true marks the gesture as handled.
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        activity.toggleControls();
        return true;
    }
}
