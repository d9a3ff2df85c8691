/*
 * Takes the headset profile proxy handed over once bluetooth is requested and stores it on the
 * call screen. With no connected headset it marks the request pending and asks the user to connect
 * one. Otherwise it sends start_bluetooth to the service as a local broadcast on the dialer GUI
 * action.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/** Starts bluetooth audio when a headset is connected; with none, the request waits for onResume. */
final class BluetoothConnectListener implements BluetoothProfile.ServiceListener {
	final CallFrameGUIActivity activity;

	BluetoothConnectListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		activity.bluetoothHeadset = (BluetoothHeadset) proxy;
		// With no headset connected the flag is set, so audio can be started later instead of now
		// with no device.
		if (proxy.getConnectedDevices().isEmpty()) {
			activity.bluetoothPending = true;
			Toast.makeText(activity, R.string.bluetooth_connect_headset, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(activity, R.string.bluetooth_on, Toast.LENGTH_LONG).show();
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("from_call", "start_bluetooth");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	public void onServiceDisconnected(int profile) {
		// Clearing the proxy on disconnect leaves the activity without a stale reference.
		activity.bluetoothHeadset = null;
	}
}
