/*
 * Local broadcast receiver for the call screen. Each intent is checked for a status text, then a
 * duration string, then a call_finish flag, in that order, and only the first one present is acted
 * on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.media.AudioStatus;

/** Shows the service's call events on the call screen: status, the duration ticks, the call's end. */
final class CallStateReceiver extends BroadcastReceiver {
	final CallFrameGUIActivity activity;

	CallStateReceiver(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String status = intent.getStringExtra("display_status");
		String duration = intent.getStringExtra("display_duration");
		if (status != null) {
			activity.statusText.setText(status);
		} else if (duration != null) {
			// Each duration broadcast counts as one tick in the activity's durationTicks, and the
			// counter is incremented before the checks below see it.
			activity.timerText.setText(duration);
			// the first tick means the call is connected
			if (activity.durationTicks++ == 0) {
				activity.showCallingState();
				activity.qualityBar.setVisibility(View.VISIBLE);
			}
			// a reading every 10 ticks covers about 500 frames of 20 ms
			if (activity.durationTicks % 10 == 0 && AudioStatus.active == 1) {
				// Because of the post-increment, readings happen at ticks 10, 20, 30 and so on,
				// and only while AudioStatus.active is 1.
				activity.updateLinkQuality();
			}
		} else if (intent.hasExtra("call_finish")) {
			activity.scheduleClose();
		}
	}
}
