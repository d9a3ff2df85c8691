/*
 * Drawer listener that onCreate adds to the dialpad drawer; on each drawer event it sets the
 * handle to the closed-pad icon and gives the keypad button its pressed background.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.DrawerEventListener;
import com.elvalio.mobiledialer.star_net.star_gold.R;

final class DialpadClosedListener implements DrawerEventListener {
    final VideoCallFrameActivity activity;

    DialpadClosedListener(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public final void onDrawerEvent() {
        activity.dialpadHandle.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
        activity.keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
    }
}
