/*
 * Counterpart of the connect listener, used after the user comes back to the call screen. It
 * stores the proxy and then either resets the button or sends the same start_bluetooth broadcast.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/** On return to the call screen, starts the pending bluetooth audio if a headset is now connected, else unchecks it. */
final class BluetoothResumeListener implements BluetoothProfile.ServiceListener {
	final CallFrameGUIActivity activity;

	BluetoothResumeListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		activity.bluetoothHeadset = (BluetoothHeadset) proxy;
		if (proxy.getConnectedDevices().isEmpty()) {
			// Still no headset, so the button goes back to off instead of showing bluetooth as
			// active.
			activity.bluetoothButton.setChecked(false);
			return;
		}
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("from_call", "start_bluetooth");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	public void onServiceDisconnected(int profile) {
		activity.bluetoothHeadset = null;
	}
}
