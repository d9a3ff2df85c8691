/*
 * Records microphone audio into a timestamped .m4a file in a Recordings folder on external
 * storage, driven by a record button whose touch listener is given this fragment. The static
 * startRecording and stopRecording work on this fragment's shared fields: recorder is non-null
 * only between a start and the matching stop or pause, outputFile names the current file, and
 * recordingStartTime holds first the start clock and then the elapsed time. A stopped recording of
 * at least one second goes to the host activity's RecordingCallback, and a shorter one is deleted.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorderFragment extends Fragment {

	/**
	 * Non-null while a recording is active; onPause uses this to decide whether there is anything
	 * to cancel.
	 */
	MediaRecorder recorder = null;
	File outputFile = null;
	ImageView recordButton;
	RecordingCallback listener;
	/**
	 * Start time in milliseconds while recording; stopRecording overwrites it with the elapsed
	 * duration before testing it.
	 */
	long recordingStartTime = 0;

	static void startRecording(AudioRecorderFragment fragment) {
		Log.d("Jdoe", "start recording");
		fragment.recordButton.setImageResource(R.drawable.ic_audiorecord_stop);
		fragment.recorder = new MediaRecorder();
		fragment.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		fragment.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// Names carry the start time to the second, so two starts within the same second produce
		// the same file name.
		String fileName = "RECORDING_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".m4a";
		File directory = new File(Environment.getExternalStorageDirectory() + "/Recordings");
		if (!directory.exists()) {
			// mkdir creates only the last path level, so the external storage root itself must
			// already exist.
			directory.mkdir();
		}
		fragment.outputFile = new File(directory, fileName);
		fragment.recorder.setOutputFile(fragment.outputFile.getAbsolutePath());
		// Devices above API level 9 (GINGERBREAD) encode AAC; older ones fall back to AMR
		// narrowband.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			fragment.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		} else {
			fragment.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
		try {
			fragment.recorder.prepare();
		} catch (IOException e) {
			// Not started: stopping the unprepared recorder then fails, and stopRecording
			// releases it as a recording with no audio.
			Log.e("Jdoe", "prepare() failed");
			return;
		}
		fragment.recorder.start();
		// Taken after start(), so the measured length leaves out preparation time.
		fragment.recordingStartTime = System.currentTimeMillis();
	}

	static void stopRecording(AudioRecorderFragment fragment) {
		Log.d("Jdoe", "stop recording");
		try {
			// Example: started at 10,000 ms and stopped at 10,600 ms leaves 600 here, below the
			// one-second limit, so the file is deleted rather than reported.
			fragment.recordingStartTime = System.currentTimeMillis() - fragment.recordingStartTime;
			fragment.recordButton.setImageResource(R.drawable.ic_audiorecord_start);
			try {
				fragment.recorder.stop();
			} catch (RuntimeException e) {
				// stop() throws when no valid audio was captured, for example right after start():
				// the recording counts as too short, so its partial file is deleted below.
				fragment.recordingStartTime = 0;
			}
			// Released and cleared after stopping, so a later onPause finds no active recorder.
			fragment.recorder.release();
			fragment.recorder = null;
			fragment.outputFile.getAbsolutePath();
			// Recordings shorter than a second are discarded
			if (fragment.recordingStartTime < 1000) {
				if (fragment.outputFile != null && fragment.outputFile.exists()) {
					fragment.outputFile.delete();
				}
			} else if (fragment.listener != null) {
				fragment.listener.onAudioRecorded(fragment.outputFile.getAbsolutePath());
			}
			fragment.recordingStartTime = 0;
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_sound_recorder,
				container, false);
		recordButton = (ImageView) view.findViewById(R.id.recordSound);
		recordButton.setOnTouchListener(new RecordTouchListener(this));
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stop recording if it is in progress
		Log.d("Jdoe", "Audio recorder dialog on Pause");
		// A successful stop here keeps the file but never calls the listener; only a failed stop
		// deletes it.
		if (recorder != null) {
			Toast.makeText(getActivity(), R.string.recording_cancelled, Toast.LENGTH_SHORT)
					.show();
			try {
				recorder.stop();

			} catch (RuntimeException e) {
				if (outputFile != null && outputFile.exists())
					outputFile.delete();
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement RecordingCallback; any other activity fails
			// attachment with a ClassCastException naming it.
			listener = (RecordingCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a stop after detaching reports nothing.
		listener = null;
	}
}
