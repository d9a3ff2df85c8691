/*
 * Passes the checked state straight to the call screen's setSound. The listener keeps no state and
 * does not use the button argument.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/** Applies the sound button: checked silences the far end. */
final class SoundToggleListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	SoundToggleListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.setSound(isChecked);
	}
}
