package com.elvalio.itelmobiledialer.customview;

import android.view.View;

/** Opens or closes the drawer when its handle is tapped. */
final class HandleClickListener implements View.OnClickListener {
    final MultiDirectionSlidingDrawer drawer;

    HandleClickListener(MultiDirectionSlidingDrawer drawer) {
        this.drawer = drawer;
    }

    public void onClick(View v) {
        if (drawer.isOpened()) {
            drawer.close();
        } else {
            drawer.open();
        }
    }
}
