/*
 * Drawer callback on the video call screen; its single method resets the dialpad handle icon and
 * clears the keypad button's background colour.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.DrawerEventListener;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Added second to the dialpad drawer, so it hears the drawer close: the handle shows the open
 * icon and the keypad button loses its pressed background.
 */
final class DialpadOpenedListener implements DrawerEventListener {
    final VideoCallFrameActivity activity;

    DialpadOpenedListener(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public final void onDrawerEvent() {
        activity.dialpadHandle.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
        // A transparent colour removes whatever background the keypad button was given, leaving
        // only its drawable look.
        activity.keypadButton.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
    }
}
