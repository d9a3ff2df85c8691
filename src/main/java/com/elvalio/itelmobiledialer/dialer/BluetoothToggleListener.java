/*
 * Forwards the bluetooth button's checked state to the call screen, where setBluetoothEnabled does
 * the switching.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/** Turns the bluetooth headset on or off. */
final class BluetoothToggleListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	BluetoothToggleListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.setBluetoothEnabled(isChecked);
	}
}
