/*
 * Listener for the hiding animations that ControlsHideTask starts; both end handlers set the same
 * two views invisible, so which animation finishes first does not matter.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.View;
import android.view.animation.Animation;

/** When the hiding animations end, the controls and the duration bar are made invisible. */
final class SlideDownAnimationListener implements Animation.AnimationListener {
    final VideoCallFrameActivity activity;

    SlideDownAnimationListener(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    /**
     * Making them invisible is what lets ControlsHideTask's VISIBLE check see the controls as
     * hidden.
     */
    public void onAnimationEnd(Animation animation) {
        activity.controlsLayout.setVisibility(View.INVISIBLE);
        activity.durationLayout.setVisibility(View.INVISIBLE);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
