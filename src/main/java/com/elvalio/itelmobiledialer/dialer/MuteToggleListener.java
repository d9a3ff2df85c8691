/*
 * Forwards each change of the mute button's checked state to the call screen's setMute.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/** Applies the mute button: checked mutes the microphone. */
final class MuteToggleListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	MuteToggleListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.setMute(isChecked);
	}
}
