/*
 * Turns seek bar moves into level broadcasts. Each progress change relabels the bar and sends a
 * from_call value made of the prefix plus a 1-based level, so a subclass only changes the prefix.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;

/** Sets the microphone level: progress 0-3 is level 1-4, whose label is highlighted and sent as in_control_N. */
class InControlSeekListener implements SeekBar.OnSeekBarChangeListener {
	final CallFrameGUIActivity activity;
	/** The from_call value before the level. */
	final String prefix;

	InControlSeekListener(CallFrameGUIActivity activity) {
		this(activity, "in_control_");
	}

	InControlSeekListener(CallFrameGUIActivity activity, String prefix) {
		this.activity = activity;
		this.prefix = prefix;
	}

	/**
	 * fromUser is not checked, so a change made in code is broadcast too.
	 */
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		activity.resetControlLabel(bar);
		// Example: progress 2 highlights label 3 and sends in_control_3.
		activity.highlightControlLabel(bar, progress + 1);
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("from_call", prefix + (progress + 1));
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	public void onStartTrackingTouch(SeekBar bar) {
		// the level follows the bar as it moves
	}

	public void onStopTrackingTouch(SeekBar bar) {
		// already applied in onProgressChanged
	}
}
