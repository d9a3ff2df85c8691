/*
 * Reuses the open listener's handler with the opposite icon, so both drawer events share one
 * method.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/** When the dialpad drawer closes, the handle shows the icon that will open it. */
final class DrawerCloseListener extends DrawerOpenListener {
	DrawerCloseListener(CallFrameGUIActivity activity) {
		super(activity, R.drawable.ic_callframe_dtmfpad_open);
	}
}
