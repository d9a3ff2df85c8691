/*
 * Same level handling as the microphone bar with a different prefix, e.g. progress 0 sends
 * out_control_1.
 */
package com.elvalio.itelmobiledialer.dialer;

/** Sets the playback level like InControlSeekListener, sent as out_control_N. */
final class OutControlSeekListener extends InControlSeekListener {
	OutControlSeekListener(CallFrameGUIActivity activity) {
		super(activity, "out_control_");
	}
}
