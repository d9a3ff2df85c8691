/*
 * Forwards every change of the speaker toggle to setSpeaker, including changes made by calling
 * setChecked in code.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/** Applies the speaker button: checked turns the loudspeaker on. */
final class SpeakerToggleListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	SpeakerToggleListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.setSpeaker(isChecked);
	}
}
