/*
 * Maps the record button's touch gesture to the recorder fragment's static start and stop calls.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.MotionEvent;
import android.view.View;

/** Records while the record button is held down. */
final class RecordTouchListener implements View.OnTouchListener {
	final AudioRecorderFragment fragment;

	RecordTouchListener(AudioRecorderFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			AudioRecorderFragment.startRecording(fragment);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// CANCEL also stops, so a gesture taken over by a parent view still ends the
			// recording.
			AudioRecorderFragment.stopRecording(fragment);
		}
		// Consuming ACTION_DOWN is what lets this view receive the later UP or CANCEL.
		return true;
	}
}
