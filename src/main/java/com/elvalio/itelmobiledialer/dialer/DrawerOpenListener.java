/*
 * Sets the call screen's drawer handle image to a fixed icon on every drawer event. The subclass
 * supplies the opening icon for the close event.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.DrawerEventListener;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/** When the dialpad drawer opens, the handle shows the icon that will close it. */
class DrawerOpenListener implements DrawerEventListener {
	final CallFrameGUIActivity activity;
	/** The handle's icon after this event. */
	final int icon;

	/**
	 * The default constructor picks the closing icon, because the drawer has just opened.
	 */
	DrawerOpenListener(CallFrameGUIActivity activity) {
		this(activity, R.drawable.ic_callframe_dtmfpad_close);
	}

	DrawerOpenListener(CallFrameGUIActivity activity, int icon) {
		this.activity = activity;
		this.icon = icon;
	}

	public void onDrawerEvent() {
		activity.handleImage.setImageResource(icon);
	}
}
