/*
 * Runs the in-call screen for one call. onCreate binds the views, picks which audio toggles to
 * show for the Android version, and shows either the incoming or the outgoing controls based on an
 * intent extra. It also fills in the caller's name and photo, takes wake and Wi-Fi locks, listens
 * to the proximity sensor and pauses music that is playing. User actions from buttons, the keypad
 * and hardware keys are sent to the dialer as local broadcasts through sendDialerCommand, and
 * dialer broadcasts arrive through a CallStateReceiver registered for the activity's lifetime.
 * onDestroy undoes the setup: it sends stop commands for any checked toggle, releases the locks
 * and resumes music only if the preference flag set in onCreate says this screen paused it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.media.AudioStatus;
import com.elvalio.itelmobiledialer.media.MediaStats;
import com.elvalio.itelmobiledialer.media.QualityMonitor;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppStateTracker;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DtmfPlayer;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Lint suppression lets calls above the minimum SDK compile; at run time the SDK_INT checks in
 * onCreate, onResume and setBluetoothEnabled choose which calls happen.
 */
@SuppressLint("NewApi")
public class CallFrameGUIActivity extends Activity implements
		SensorEventListener {
	/**
	 * Static so it can be read without an instance of the activity; setSpeaker writes it and
	 * onCreate resets it to false, and volatile makes each write visible to reads on other
	 * threads.
	 */
	public static volatile boolean speakerOn = false;
	private TextView nameText;
	private TextView numberText;
	TextView timerText;
	TextView statusText;
	private TextView enterNumberText;

	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private Handler handler;

	LinearLayout qualityBar;
	TextView linkQualityText;
	ImageView linkQualityImage;

	private ToggleButton muteButton;
	private ToggleButton speakerButton;
	ToggleButton bluetoothButton;
	private ToggleButton soundButton;

	private LinearLayout endCallButtonSpace;
	private LinearLayout acceptDeclineButtonSpace;

	private ImageView soundControlButton;
	private ViewGroup soundControlPanel;
	ImageView handleImage;
	private MultiDirectionSlidingDrawer dialpadDrawer;

	private LinearLayout muteButtonBack;
	private LinearLayout speakerButtonBack;
	private LinearLayout bluetoothButtonBack;
	private LinearLayout soundButtonBack;

	private ImageView contactImage;

	private int mode = 1;
	private final boolean locked = false;

	PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	SharedPreferences preferences;

	BluetoothAdapter bluetoothAdapter = null;
	/**
	 * onResume acts on this only when it is true, and always clears it afterwards.
	 */
	boolean bluetoothPending = false;
	int unusedIndex = 0;
	BluetoothHeadset bluetoothHeadset;
	private BluetoothProfile.ServiceListener bluetoothListener;
	private BluetoothDevice bluetoothDevice = null;

	private boolean soundPanelOpen = false;
	private SeekBar inControlBar;
	private SeekBar outControlBar;

	/**
	 * Resource names of the currently highlighted level labels, starting at level 1;
	 * resetControlLabel paints the named label white and highlightControlLabel replaces the name.
	 */
	String inControlId = "in_control_1";
	String outControlId = "out_control_1";

	int unusedCounter;
	int unusedFlagCount;
	DtmfPlayer dtmfPlayer;

	int durationTicks = 0;
	/**
	 * Divisor that turns the missing-packet count into the figure compared against 20 and 40 in
	 * updateLinkQuality.
	 */
	private final int maxLimit = 5;
	/**
	 * Holds the volume stream in use before this screen changes it, so onDestroy can restore it.
	 */
	private int savedVolumeStream;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets the shared static state so a new call does not inherit counters or the speaker
		// flag from an earlier call.
		CallFrameGUIActivity.speakerOn = false;
		durationTicks = 0;
		MediaStats.totalCount = 0;
		AudioStatus.active = 0;

		// Must be read before any setVolumeControlStream call below, or the saved value would be
		// the call's own stream.
		savedVolumeStream = getVolumeControlStream();
		setContentView(R.layout.callframe);
		handler = new Handler();

		qualityBar = (LinearLayout) findViewById(R.id.quality_bar);
		// Hidden from the start; scheduleClose hides it again before the screen closes.
		qualityBar.setVisibility(View.INVISIBLE);
		linkQualityText = (TextView) findViewById(R.id.link_quality);
		linkQualityImage = (ImageView) findViewById(R.id.link_quality_image);

		soundControlButton = (ImageView) findViewById(R.id.sound_control_button);
		soundControlPanel = (LinearLayout) findViewById(R.id.sound_control_panel);

		dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
		handleImage = (ImageView) findViewById(R.id.handle);
		dialpadDrawer
				.setOnDrawerOpenListener(new DrawerOpenListener(this));
		dialpadDrawer
				.setOnDrawerCloseListener(new DrawerCloseListener(this));

		endCallButtonSpace = (LinearLayout) findViewById(R.id.endcall_button_space);
		acceptDeclineButtonSpace = (LinearLayout) findViewById(R.id.accept_decline_button_space);

		statusText = (TextView) findViewById(R.id.statustview);
		timerText = (TextView) findViewById(R.id.timertview);
		numberText = (TextView) findViewById(R.id.numtview);
		nameText = (TextView) findViewById(R.id.nametview);
		enterNumberText = (TextView) findViewById(R.id.enternumber);
		contactImage = (ImageView) findViewById(R.id.contact_image);

		muteButton = (ToggleButton) findViewById(R.id.mute_button);
		muteButton.setOnCheckedChangeListener(new MuteToggleListener(this));
		bluetoothButton = (ToggleButton) findViewById(R.id.bluetooth_button);
		bluetoothButton
				.setOnCheckedChangeListener(new BluetoothToggleListener(this));
		speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
		speakerButton
				.setOnCheckedChangeListener(new SpeakerToggleListener(this));
		soundButton = (ToggleButton) findViewById(R.id.sound_button);
		soundButton.setOnCheckedChangeListener(new SoundToggleListener(this));

		muteButtonBack = (LinearLayout) findViewById(R.id.mute_button_back);
		bluetoothButtonBack = (LinearLayout) findViewById(R.id.bluetooth_button_back);
		speakerButtonBack = (LinearLayout) findViewById(R.id.speaker_button_back);
		soundButtonBack = (LinearLayout) findViewById(R.id.sound_button_back);

		inControlBar = (SeekBar) findViewById(R.id.in_control);
		inControlBar
				.setOnSeekBarChangeListener(new InControlSeekListener(this));
		outControlBar = (SeekBar) findViewById(R.id.out_control);
		outControlBar
				.setOnSeekBarChangeListener(new OutControlSeekListener(this));

		linkQualityText.setVisibility(View.GONE);
		linkQualityImage.setVisibility(View.GONE);

		// hides or shows speaker and bluetooth button based on android version
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// Below Gingerbread only mute and sound are offered; both the buttons and their
			// backgrounds are switched so the layout stays consistent.
			muteButtonBack.setVisibility(View.VISIBLE);
			soundButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.GONE);
			bluetoothButtonBack.setVisibility(View.GONE);

			muteButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// From Gingerbread up to, but not including, Honeycomb, mute and bluetooth are shown
			// and speaker and sound are hidden.
			muteButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.GONE);

			muteButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.GONE);
			bluetoothButtonBack.setVisibility(View.VISIBLE);
			soundButtonBack.setVisibility(View.GONE);
		} else {
			// Honeycomb and later show mute, speaker and bluetooth, and the sound toggle is
			// hidden.
			muteButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.VISIBLE);
			bluetoothButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.GONE);

			muteButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.VISIBLE);
			bluetoothButtonBack.setVisibility(View.VISIBLE);
			soundButtonBack.setVisibility(View.GONE);
		}

		dtmfPlayer = new DtmfPlayer();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// to show calling or incoming frame as per intent
		acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
		// The incoming layout with accept and decline is the default; the outgoing branch below
		// swaps it for the end-call button.
		endCallButtonSpace.setVisibility(View.GONE);

		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver keeps a reference to a destroyed activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
		// Only "incoming" and "outgoing" change the screen; a null or other value leaves the
		// default buttons and the status text unchanged.
		String from = getIntent().getStringExtra("from_dialer");

		if (from != null) {
			if (from.compareTo("incoming") == 0) {
				statusText.setText(getString(R.string.incoming_call));
				// While ringing, the volume keys adjust the ringer instead of the call volume.
				setVolumeControlStream(AudioManager.STREAM_RING);
				findViewById(R.id.endcall_button_space).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.accept_decline_button_space).setVisibility(
						View.VISIBLE);
			} else if (from.compareTo("outgoing") == 0) {
				statusText.setText(getString(R.string.calling));
				showCallingState();
			}
		}

		// setting number, image and name
		String number = getIntent().getStringExtra("number");
		numberText.setText(number);

		String name = ContactUtils.getDisplayName(this, number);

		// Unresolved numbers show the localized unknown label instead of a blank name.
		if (name == null) {
			name = getString(R.string.unknown);
		}

		nameText.setText(name);

		// Tries a decoded bitmap first, then a photo URI; if neither exists, the layout's default
		// image stays.
		Bitmap photo = ContactUtils.getContactPhoto(this, number);
		if (photo == null) {
			Uri photoUri = ContactUtils.getPhotoUri(this, number);
			if (photoUri != null) {
				contactImage.setImageURI(photoUri);
			}
		} else {
			contactImage.setImageBitmap(photo);
		}

		// for sensor and stop sleep while on call
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// If the wake lock cannot be created, the exception is swallowed and wakeLock stays null,
		// which is why acquire and release are null-checked.
		try {
			wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.SCREEN_DIM_WAKE_LOCK, "MobileDialer");
		} catch (Exception e) {
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// A call already accepted from a dialog is accepted immediately, before the sensor and
		// locks are set up.
		if (getIntent().getBooleanExtra("fromDialogue", false)) {
			acceptCall();
		}

		// Passing the handler created on this thread delivers sensor events on the UI thread,
		// where onSensorChanged changes views.
		sensorManager.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL, handler);
		if (wakeLock != null) {
			wakeLock.acquire();
		}

		// These flags let the call screen appear over the lock screen, wake the display and keep
		// it on for the whole call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A failure here is only logged, so wifiLock may stay null; onDestroy checks it before
		// releasing.
		try {
			WifiManager manager = (WifiManager) getApplicationContext()
					.getSystemService(WIFI_SERVICE);
			wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"MobileDialer");
			wifiLock.acquire();
		} catch (Exception e) {
			Log.e("MobileDialer", "WifiLock: ", e);
		}

		preferences = getSharedPreferences("MobileDialer",
				Context.MODE_PRIVATE);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The flag is written only when music was actually playing, so onDestroy resumes playback
		// only if this screen paused it.
		if (audioManager.isMusicActive()) {
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "pause");
			sendBroadcast(intent);
			setMusicPauseFlag(preferences, true);
		}

	}

	/**
	 * commit writes synchronously, so the flag is stored before the call continues.
	 */
	private static void setMusicPauseFlag(SharedPreferences preferences,
			boolean value) {
		preferences.edit().putBoolean("music_pause_request_flag", value)
				.commit();
	}

	// restores the colour of the previously highlighted level label
	void resetControlLabel(SeekBar bar) {
		// Any bar other than in_control is treated as the outgoing bar; the label is found at run
		// time by resource name, so ids in the layout must follow the in_control_N and
		// out_control_N pattern.
		String labelId;
		if (bar.getId() == R.id.in_control) {
			labelId = inControlId;
		} else {
			labelId = outControlId;
		}
		if (labelId != null) {
			((TextView) findViewById(getResources().getIdentifier(labelId,
					"id", getPackageName()))).setTextColor(Color.WHITE);
		}
	}

	// remembers and highlights the label of the selected level
	void highlightControlLabel(SeekBar bar, int level) {
		// For example, level 3 on the in_control bar stores and colours "in_control_3";
		// resetControlLabel later uses the stored name to undo the colour.
		String labelId;
		if (bar.getId() == R.id.in_control) {
			labelId = "in_control_" + level;
			inControlId = labelId;
		} else {
			labelId = "out_control_" + level;
			outControlId = labelId;
		}
		((TextView) findViewById(getResources().getIdentifier(labelId, "id",
				getPackageName()))).setTextColor(Color.GREEN);
	}

	/**
	 * Dispatches on the clicked view's id; keypad presses do three things each: send the character
	 * to the dialer, append it to the visible entry and play a local DTMF tone.
	 */
	public void onClick(View source) {
		switch (source.getId()) {
		case R.id.accept_button:
			acceptCall();
			break;

		case R.id.decline_button:
			rejectCall();
			break;

		case R.id.endcall_button:
			rejectCall();
			break;

		case R.id.sound_control_button:
		case R.id.close_button:
			// sound_control_button and close_button share one toggle, so each click flips the
			// panel and the icon together, and the stored flag must be flipped after the test.
			if (!soundPanelOpen) {
				soundControlButton.setImageResource(R.drawable.gain_on);
				soundControlPanel.setVisibility(View.VISIBLE);
			} else {
				soundControlButton.setImageResource(R.drawable.gain_off);
				soundControlPanel.setVisibility(View.GONE);
			}
			soundPanelOpen = !soundPanelOpen;
			break;

		case R.id.cp_zero:
			sendDialerCommand("send_dtmf", "0");
			enterNumberText.setText(enterNumberText.getText().toString() + "0");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_0);
			break;

		case R.id.cp_one:
			sendDialerCommand("send_dtmf", "1");
			enterNumberText.setText(enterNumberText.getText().toString() + "1");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_1);
			break;

		case R.id.cp_two:
			sendDialerCommand("send_dtmf", "2");
			enterNumberText.setText(enterNumberText.getText().toString() + "2");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_2);
			break;

		case R.id.cp_three:
			sendDialerCommand("send_dtmf", "3");
			enterNumberText.setText(enterNumberText.getText().toString() + "3");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_3);
			break;

		case R.id.cp_four:
			sendDialerCommand("send_dtmf", "4");
			enterNumberText.setText(enterNumberText.getText().toString() + "4");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_4);
			break;

		case R.id.cp_five:
			sendDialerCommand("send_dtmf", "5");
			enterNumberText.setText(enterNumberText.getText().toString() + "5");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_5);
			break;

		case R.id.cp_six:
			sendDialerCommand("send_dtmf", "6");
			enterNumberText.setText(enterNumberText.getText().toString() + "6");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_6);
			break;

		case R.id.cp_seven:
			sendDialerCommand("send_dtmf", "7");
			enterNumberText.setText(enterNumberText.getText().toString() + "7");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_7);
			break;

		case R.id.cp_eight:
			sendDialerCommand("send_dtmf", "8");
			enterNumberText.setText(enterNumberText.getText().toString() + "8");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_8);
			break;

		case R.id.cp_nine:
			sendDialerCommand("send_dtmf", "9");
			enterNumberText.setText(enterNumberText.getText().toString() + "9");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_9);
			break;

		case R.id.cp_star:
			// Star plays local tone TONE_DTMF_S and hash plays TONE_DTMF_P.
			sendDialerCommand("send_dtmf", "*");
			enterNumberText.setText(enterNumberText.getText().toString() + "*");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_S);
			break;

		case R.id.cp_hash:
			// The dialer receives the literal characters "*" and "#"; only the local tone uses the
			// separate S and P tone constants.
			sendDialerCommand("send_dtmf", "#");
			enterNumberText.setText(enterNumberText.getText().toString() + "#");
			dtmfPlayer.play(ToneGenerator.TONE_DTMF_P);
			break;
		}
	}

	/**
	 * Finishes immediately when the shared call state is READY, meaning no call is active, and
	 * returns so that no bluetooth work starts for a closing screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// keeping track of the running activity
		AppStateTracker.markResumed();

		// no call in progress, close itself
		if (SIPProvider.callState == CallState.READY) {
			finish();
			return;
		}

		// resuming bluetooth pending state
		if (bluetoothPending && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& bluetoothAdapter.isEnabled()) {
			bluetoothListener = new BluetoothResumeListener(this);
			bluetoothAdapter.getProfileProxy(this, bluetoothListener,
					BluetoothProfile.HEADSET);
		} else if (bluetoothPending && !bluetoothAdapter.isEnabled()) {
			bluetoothButton.setChecked(false);
		}
		bluetoothPending = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Restores the saved stream and stops listening for dialer broadcasts before sending the
		// stop commands below.
		setVolumeControlStream(savedVolumeStream);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);

		// turns off speaker, mute and bluetooth
		if (speakerButton.isChecked()) {
			sendDialerCommand("from_call", "stop_speaker");
		}

		if (muteButton.isChecked()) {
			sendDialerCommand("from_call", "stop_mute");
		}

		if (bluetoothButton.isChecked()) {
			sendDialerCommand("from_call", "stop_bluetooth");
		}

		// cancels the subscription and wakelock
		sensorManager.unregisterListener(this);
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		if (wifiLock != null) {
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		// Resumes music only if onCreate paused it, then clears the flag so a later call screen
		// does not resume it again.
		if (preferences.getBoolean("music_pause_request_flag", false)) {
			Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "play");
			sendBroadcast(intent);
			setMusicPauseFlag(preferences, false);
		}
		super.onDestroy();
	}

	/**
	 * Built when the activity object is constructed, so it exists before onCreate registers it.
	 */
	private BroadcastReceiver callReceiver = new CallStateReceiver(this);

	/**
	 * Hides the quality bar at once, then finishes the activity 200 ms later on the UI handler,
	 * giving the reject broadcast time to be sent first.
	 */
	final void scheduleClose() {
		qualityBar.setVisibility(View.INVISIBLE);
		handler.postDelayed(new HideQualityBarTask(), 200);
	}

	/**
	 * Despite its name, its only work is to finish the activity.
	 */
	private class HideQualityBarTask implements Runnable {
		public void run() {
			finish();
		}
	}

	/**
	 * Each intent carries exactly one key/value extra; the local broadcast stays inside this app's
	 * process.
	 */
	private void sendDialerCommand(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Uses the originating device's key map to turn the key code into its number character, so
		// letter keys that carry digits on that keyboard also count.
		char dtmfChar = KeyCharacterMap.load(msg.getDeviceId()).getNumber(
				keyCode);

		// digit, star, hash or delete
		if ((dtmfChar >= '0' && dtmfChar <= '9') || dtmfChar == '#'
				|| dtmfChar == '*' || keyCode == KeyEvent.KEYCODE_DEL) {
		} else if (keyCode == KeyEvent.KEYCODE_CALL) {
			acceptCall();
		} else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
			rejectCall();
		} else {
			// Any other key returns false so the normal handling still applies, for example the
			// back key.
			return false;
		}
		return true;
	}

	private void acceptCall() {
		// Only tells the dialer to accept; the screen itself is not changed here.
		sendDialerCommand("from_call", "accept");
	}

	private void rejectCall() {
		sendDialerCommand("from_call", "reject");
		// Reject is sent before the delayed close, so the dialer is notified even though the
		// activity then finishes.
		scheduleClose();
	}

	final void showCallingState() {
		// Switches the volume keys to call volume and shows the end-call button in place of accept
		// and decline.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
		findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
	}

	@Override
	public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		ViewGroup viewRoot = (ViewGroup) window.getDecorView()
				.findViewById(android.R.id.content);
		View viewToHide = viewRoot.getChildAt(0);

		// A reading above zero means nothing is near the sensor, so the content is shown again; a
		// reading of 0.0, such as with the phone against the ear, hides the content and sets
		// fullscreen to limit accidental touches.
		if (event.values[0] > 0.0) {
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			viewToHide.setVisibility(View.VISIBLE);
		} else {
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			viewToHide.setVisibility(View.INVISIBLE);
		}
		// The changed flags take effect only when the modified parameters are written back to the
		// window.
		window.setAttributes(params);

	}

	/**
	 * When the adapter is off, the system is asked to enable it with request code 100, and
	 * onActivityResult calls back here. Honeycomb and later then get a headset profile proxy
	 * through a listener; earlier versions send start_bluetooth directly after a toast.
	 */
	final void setBluetoothEnabled(boolean enable) {
		if (enable) {
			if (!bluetoothAdapter.isEnabled()) {
				startActivityForResult(new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					bluetoothListener = new BluetoothConnectListener(this);
					bluetoothAdapter.getProfileProxy(this, bluetoothListener,
							BluetoothProfile.HEADSET);
				} else {
					Toast.makeText(this,
							getString(R.string.bluetooth_on),
							Toast.LENGTH_LONG).show();
					sendDialerCommand("from_call", "start_bluetooth");
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.bluetooth_off),
					Toast.LENGTH_SHORT).show();
			sendDialerCommand("from_call", "stop_bluetooth");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 100 is handled: success re-enters setBluetoothEnabled, which now takes the
		// enabled path, and refusal unchecks the toggle so it matches the real state.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				setBluetoothEnabled(true);
			} else {
				bluetoothButton.setChecked(false);
			}
		}
	}

	void setMute(boolean mute) {
		if (mute) {
			sendDialerCommand("from_call", "start_mute");
		} else {
			sendDialerCommand("from_call", "stop_mute");
		}
	}

	void setSpeaker(boolean on) {
		if (on) {
			sendDialerCommand("from_call", "start_speaker");
			// The static flag is updated together with each command, so it tracks what was last
			// sent to the dialer.
			speakerOn = true;
		} else {
			sendDialerCommand("from_call", "stop_speaker");
			speakerOn = false;
		}
	}

	// a checked sound button silences the sound
	void setSound(boolean off) {
		// The parameter is inverted: true sends stop_sound and false sends start_sound.
		if (off) {
			sendDialerCommand("from_call", "stop_sound");
		} else {
			sendDialerCommand("from_call", "start_sound");
		}
	}

	void updateLinkQuality() {
		// No packets received since the last check is reported as a network error, and the
		// counters are not reset in that case.
		if (QualityMonitor.getReceivedCount() == 0) {
			linkQualityText.setText(getString(R.string.quality_network_error));
			linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
		} else {
			// Integer division by 5 truncates; for example, 150 missing gives 30, which is medium,
			// and 104 missing gives 20, which is still good.
			int missingPercent = QualityMonitor.getMissingCount() / maxLimit;
			// Both counters are cleared on each measured update, so each result covers only the
			// time since the previous call.
			QualityMonitor.resetMissingCount();
			QualityMonitor.resetReceivedCount();
			Log.i("mateo", "missing % is " + missingPercent);
			if (missingPercent <= 20) {
				linkQualityText.setText(getString(R.string.quality_good));
				linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
			} else if (missingPercent <= 40) {
				linkQualityText.setText(getString(R.string.quality_medium));
				linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
			} else {
				linkQualityText.setText(getString(R.string.quality_poor));
				linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
			}
			linkQualityText.setVisibility(View.GONE);
			linkQualityImage.setVisibility(View.GONE);
		}
	}
}
