/*
 * Callback through which the recorder hands back the path of a finished voice note.
 */
package com.elvalio.itelmobiledialer.ims;

/** Host of the voice note recorder: gets the finished recording's path. */
public interface RecordingCallback {
	void onAudioRecorded(String path);
}
