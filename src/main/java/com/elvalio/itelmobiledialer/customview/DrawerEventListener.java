package com.elvalio.itelmobiledialer.customview;

/** Hears a MultiDirectionSlidingDrawer opening or closing. */
public interface DrawerEventListener {
    void onDrawerEvent();
}
