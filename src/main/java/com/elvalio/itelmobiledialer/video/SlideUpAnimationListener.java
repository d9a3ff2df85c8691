/*
 * Listener on the animations that bring the controls back; it restarts the hide countdown through
 * the video screen's rescheduleHide, passing the screen's own hideTimer and hideTask.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.animation.Animation;

/** Once the controls are back, they hide again 5 s later. */
final class SlideUpAnimationListener implements Animation.AnimationListener {
    final VideoCallFrameActivity activity;

    SlideUpAnimationListener(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public void onAnimationEnd(Animation animation) {
        // the duration bar's animation ends at the same time: one hide is enough
        if (animation == activity.slideUpButtons) {
            activity.rescheduleHide(activity.hideTimer, activity.hideTask);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
