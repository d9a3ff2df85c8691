package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.DrawerEventListener;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/** When the dialpad drawer closes, the handle shows the icon that will open it. */
final class DrawerCloseListener implements DrawerEventListener {
    final CallFrameGUIActivity activity;

    DrawerCloseListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    public void onDrawerEvent() {
        activity.handleImage.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
    }
}
