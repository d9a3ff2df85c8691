/*
 * Runs the full-screen video call screen. onCreate reads the codec type and number from the
 * intent, picks the encode size from the stored bitrate and sizes the remote video view to it. It
 * also registers three local broadcast receivers and attaches CameraPreviewCallback and
 * VideoPlayerCallback to the two surfaces. Those callbacks drive the camera, the encoder (via
 * createEncoder) and the remote player (via startPlaying) through shared package fields. Buttons
 * send speaker, mute and reject commands to the dialer as local broadcasts. Timers hide the
 * controls 5 seconds after they are shown, and onDestroy unregisters the receivers and restores
 * audio and music state.
 */
package com.elvalio.itelmobiledialer.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.itelmobiledialer.customview.DragTouchListener;
import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppStateTracker;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.VideoBitrates;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.FfmpegEncoder;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.playback.H2631998PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.H263PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.H264PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.PlaybackController;
import com.elvalio.itelmobiledialer.video.player.HardwareVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.SoftwareVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class VideoCallFrameActivity extends Activity implements SensorEventListener {

    /**
     * Static so CameraPreviewCallback can set it: 1 when that camera exists, otherwise 0.
     */
    public static int cameraId = 1;
    /**
     * Set from the current Configuration in onCreate and passed to the camera on open and switch.
     */
    public static int orientation = 1;
    public static boolean codecStarted = false;
    static String TAG = "VideoCallFrameActivity";
    public static boolean onHold = false;
    /**
     * Real screen size in pixels, written in onCreate; the 1 values only hold until then.
     */
    public static double screenWidth = 1;
    public static double screenHeight = 1;
    /**
     * Size in pixels the remote video view is given, derived in onCreate from the screen and
     * encode sizes.
     */
    public static double videoWidth = 240;
    public static double videoHeight = 320;
    /**
     * Static so CameraPreviewCallback can raise it above the video surface in surfaceChanged.
     */
    public static SurfaceView cameraPreview;
    /**
     * "MEDIUM" or "SMALL", written by setMediumPreview and setSmallPreview.
     */
    public String sizeMode = "MEDIUM";
    SurfaceView videoView;
    LinearLayout controlsLayout = null;
    LinearLayout durationLayout = null;
    TextView nameView;
    TextView timerView;
    /**
     * Started in onCreate and cancelled in onDestroy.
     */
    CallDurationTimer callTimer = new CallDurationTimer(this);
    CameraController cameraController;
    /**
     * Replaced in onCreate by the entry at the stored "video_bitrate" index, which defaults to 2.
     */
    String videoBitrate = VideoBitrates.BITRATES[2];
    VideoPlayer player = null;
    /**
     * Capture and decode size, e.g. 640x480 for the first two bitrates and 320x240 for any other.
     */
    int encodeWidth;
    int encodeHeight;
    /**
     * Created by startPlaying for the negotiated codec; null until then, which rejectCall checks.
     */
    PlaybackController playback;
    private String number;
    Encoder encoder = null;
    volatile boolean callEnded = false;
    /**
     * Overwritten in onCreate by the intent's "codec_type"; 264 selects H.264, while 263 and
     * 2631998 select the two H.263 paths.
     */
    int codecType = 264;
    /**
     * Bound to the main looper so work from other threads can be posted to the UI thread, as
     * postStopPlayback does.
     */
    Handler mainHandler = null;
    private BroadcastReceiver killReceiver = new KillVideoReceiver(this);
    private BroadcastReceiver decoderReceiver = new OpenDecoderReceiver(this);
    BroadcastReceiver dialerReceiver = new DialerActionReceiver(this);
    private WifiManager.WifiLock wifiLock;
    float density;
    private MultiDirectionSlidingDrawer dialpadDrawer;
    Timer hideTimer;
    TimerTask hideTask;
    SurfaceHolder.Callback videoCallback;
    SurfaceHolder.Callback cameraCallback;
    Animation slideDownButtons;
    Animation slideUpButtons;
    Animation slideUpDuration;
    Animation slideDownDuration;
    long lastTouchTime;
    DragTouchListener touchListener;
    Animation.AnimationListener slideDownListener;
    Animation.AnimationListener slideUpListener;
    GestureDetectorCompat gestureDetector;
    private ImageView muteButton;
    private ImageView speakerButton;
    ImageView keypadButton;
    private ImageView holdButton;
    ImageView dialpadHandle;
    SharedPreferences prefs;
    private int savedVolumeStream;
    private boolean muted = false;
    private boolean speakerOn = false;

    /**
     * Sends a local kill_video_activity broadcast carrying the message under "video_crashed";
     * killReceiver gets it while the activity is registered.
     */
    public static void broadcastKillVideo(Context broadcastContext, String message) {
        Intent i = new Intent("kill_video_activity");
        i.putExtra("video_crashed", message);
        LocalBroadcastManager.getInstance(broadcastContext).sendBroadcast(i);
    }

    /**
     * Sends a local open_ffmpeg_decoder broadcast, which decoderReceiver gets while the activity
     * is registered.
     */
    public static void broadcastOpenDecoder(Context broadcastContext) {
        Intent i = new Intent("open_ffmpeg_decoder");
        LocalBroadcastManager.getInstance(broadcastContext).sendBroadcast(i);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i("VideoCallFrameActivity", "onCreate");
        // FEATURE_NO_TITLE must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_main);
        // The call's own main-thread Handler, used by postStopPlayback.
        mainHandler = new Handler(getMainLooper());
        // With FLAG_SHOW_WHEN_LOCKED and the two flags below, an incoming video call shows
        // over the lock screen and wakes the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // FLAG_KEEP_SCREEN_ON keeps the display awake for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio active for the media stream.
            // If this fails, it is only logged and the call goes on without the lock.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, new IntentFilter("kill_video_activity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(decoderReceiver, new IntentFilter("open_ffmpeg_decoder"));
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // The index picks one of the VideoBitrates strings, and that string then picks the encode
        // size below.
        videoBitrate = VideoBitrates.BITRATES[prefs.getInt("video_bitrate", 2)];

        if(videoBitrate.equalsIgnoreCase(VideoBitrates.BITRATES[0])){
            encodeHeight = 480;
            encodeWidth = 640;

        } else if(videoBitrate.equalsIgnoreCase(VideoBitrates.BITRATES[1])) {
            encodeHeight = 480;
            encodeWidth = 640;
        } else {
            encodeHeight = 240;
            encodeWidth = 320;
        }
        WindowManager windowManager = getWindowManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        orientation = getResources().getConfiguration().orientation;
        density = getResources().getDisplayMetrics().density;
        videoView = (SurfaceView) findViewById(R.id.videoPlayer);
        cameraPreview = (SurfaceView) findViewById(R.id.cameraPreview);
        controlsLayout = (LinearLayout) findViewById(R.id.view);
        durationLayout = (LinearLayout) findViewById(R.id.durationView);
        nameView = (TextView) findViewById(R.id.nametview);
        timerView = (TextView) findViewById(R.id.timertview);
        speakerButton = (ImageView) findViewById(R.id.speaker_button);
        keypadButton = (ImageView) findViewById(R.id.keypad_button);
        muteButton = (ImageView) findViewById(R.id.mute_button);
        holdButton = (ImageView) findViewById(R.id.hold_button);
        dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
        dialpadHandle = (ImageView) findViewById(R.id.handle);
        dialpadDrawer.addDrawerListener(new DialpadClosedListener(this));
        dialpadDrawer.addDrawerListener(new DialpadOpenedListener(this));
        android.view.ViewGroup.LayoutParams params = videoView.getLayoutParams();
        // Fit the remote video into the screen while keeping the encoded aspect ratio
        if (screenHeight / screenWidth > (double) encodeWidth / encodeHeight) {
            videoWidth = screenWidth;
            videoHeight = (screenWidth * encodeWidth) / encodeHeight;
        } else {
            videoHeight = screenHeight;
            videoWidth = (screenHeight * encodeHeight) / encodeWidth;
        }
        params.width = (int) videoWidth;
        params.height = (int) videoHeight;
        videoView.setLayoutParams(params);
        try {
            // The preview starts at the video view's x and half its y; any failure of these
            // position calls is only logged.
            float x = videoView.getX();
            float y = videoView.getY();
            cameraPreview.setY(y / 2);
            cameraPreview.setX(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The extra must be a decimal string, since parseInt throws on anything else, and there
        // must be an extras Bundle.
        codecType = Integer.parseInt(getIntent().getExtras().getString("codec_type"));
        number = getIntent().getExtras().getString("number");
        nameView.setText(number);
        // Falls back to showing the raw number when no contact name is found.
        String name = ContactUtils.getDisplayName(this, number);
        if (name == null) {
            name = number;
        }
        nameView.setText(name);
        callTimer.start();
        // The preview surface's callback opens the camera and encoder, and the video surface's
        // callback handles the remote stream.
        cameraCallback = new CameraPreviewCallback(this);
        videoCallback = new VideoPlayerCallback(this);
        cameraPreview.getHolder().addCallback(cameraCallback);
        videoView.getHolder().addCallback(videoCallback);
        slideDownListener = new SlideDownAnimationListener(this);
        slideUpListener = new SlideUpAnimationListener(this);
        slideDownButtons = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_down);
        slideUpButtons = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_up);
        slideDownButtons.setAnimationListener(slideDownListener);
        slideUpButtons.setAnimationListener(slideUpListener);
        slideUpDuration = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_up);
        slideDownDuration = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_down);
        // Each listener is shared by the button and duration animations that run together:
        // slide-up buttons with slide-down duration when the controls appear.
        slideUpDuration.setAnimationListener(slideDownListener);
        slideDownDuration.setAnimationListener(slideUpListener);
        lastTouchTime = 0;
        // Daemon timer, so a pending hide does not keep the process alive; rescheduleHide later
        // swaps in ControlsHideTask.
        hideTimer = new Timer(true);
        hideTask = new InitialControlsHideTask(this);
        hideTimer.schedule(hideTask, 5000);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
        // Touches on the small preview go to DragTouchListener, which is given the preview and the
        // main layout.
        touchListener = new DragTouchListener(this, this, cameraPreview, mainRelativeLayout);
        cameraPreview.setOnTouchListener(touchListener);
        gestureDetector = new GestureDetectorCompat(this, new SwipeGestureListener(this));
        // The previous stream is saved so onDestroy can restore it. With STREAM_VOICE_CALL the
        // volume keys adjust call volume during the call.
        savedVolumeStream = getVolumeControlStream();
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Speaker is turned on first, then turned off again below if a wired headset is plugged
        // in.
        setSpeakerOn(true);
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Music is paused by broadcast, and the saved flag lets onDestroy resume only music that
        // this screen paused.
        if (audio.isMusicActive()) {
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            sendBroadcast(i);
            setMusicPauseFlag(prefs, true);
        }
        if (audio.isWiredHeadsetOn()) {
            setSpeakerOn(false);
        } else {

            setSpeakerOn(true);
        }

    }

    private void setMusicPauseFlag(SharedPreferences preferences, boolean flag) {
        // commit writes at once, so onDestroy reads the new value even if it runs straight after.
        preferences.edit().putBoolean("music_pause_request_flag", flag).commit();

    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity goes to the swipe detector, then to the default handling,
        // whose result is returned.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }


    protected void onResume() {
        Log.i("VideoCallFrameActivity", "onResume");
        super.onResume();
        AppStateTracker.activityResumed();
        // When the signalling state is READY on resume, the screen closes instead of showing.
        if (SIPProvider.callState == CallState.READY) {
            finish();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Passes the new display rotation and the encode size to the camera; cameraController must
        // already exist, which it does once the preview surface has been created.
        cameraController.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation(), encodeWidth, encodeHeight);
        super.onConfigurationChanged(newConfig);
    }

    protected void onPause() {
        Log.i("VideoCallFrameActivity", "onPause");
        AppStateTracker.activityPaused();
        super.onPause();
    }

    protected void onDestroy() {
        Log.i("VideoCallFrameActivity", "onDestroy");
        // The three receivers registered in onCreate are removed here, and the speaker and volume
        // stream are set back.
        callTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(decoderReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        setSpeakerOn(false);
        setVolumeControlStream(savedVolumeStream);
        // The music service is told to resume only when onCreate paused it; the flag is then
        // cleared.
        if (prefs.getBoolean("music_pause_request_flag", false)) {
            Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "play");
            sendBroadcast(i);
            setMusicPauseFlag(prefs, false);
        }
        super.onDestroy();
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Builds and starts the encoder for codecType: H264Encoder for 264, FfmpegEncoder for 2631998,
     * and none for other values, which returns null. codecStarted is set even in that case. On an
     * exception the activity finishes, and the result is whatever tempEncoder held when it failed.
     * The base timestamp is the current time in microseconds, from nanoTime / 1000.
     */
    protected final Encoder createEncoder() {
        Encoder tempEncoder = null;
        try {
            if (codecType == 264) {
                Log.i("VideoCallFrameActivity", "VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : " + prefs.getString("video_selected_codec_for_next_run_for_h264", "video_codec_library_undefined"));

                tempEncoder = new H264Encoder(encodeWidth, encodeHeight, VideoCallFrameActivity.this);
                // Dimensions go to the color and rotation helper in height, width order.
                ColorFormatAndRotationHandler.setDimensions(encodeHeight, encodeWidth);
                tempEncoder.setBaseTimestamp(System.nanoTime() / 1000L);
                tempEncoder.start();
            } else if (codecType == 2631998) {
                tempEncoder = new FfmpegEncoder(encodeWidth, encodeHeight, this);
                ColorFormatAndRotationHandler.setDimensions(encodeHeight, encodeWidth);
                tempEncoder.setBaseTimestamp(System.nanoTime() / 1000L);
                tempEncoder.start();
            }

            VideoCallFrameActivity.codecStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        return tempEncoder;
    }

    /**
     * Tells the dialer to start or stop the speaker, then records the state and marks the button
     * pressed or clears it.
     */
    private void setSpeakerOn(boolean on) {
        if (on) {
            sendDialerBroadcast("from_call", "start_speaker");
            speakerOn = true;
            speakerButton.setBackgroundResource(R.drawable.btn_rec_pressed);
        } else {
            sendDialerBroadcast("from_call", "stop_speaker");
            speakerOn = false;
            speakerButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    final void postStopPlayback() {
        mainHandler.post(new StopPlaybackRunnable(this));
    }

    /**
     * Local broadcast on the dialer GUI action with one string extra; all calls in this class use
     * the key "from_call".
     */
    private void sendDialerBroadcast(String key, String value) {
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.endcall_button:
                rejectCall();
                break;

            case R.id.cameraSwitchButton:

                Toast.makeText(getApplicationContext(), "Switching Camera", Toast.LENGTH_SHORT).show();
                // Switching keeps the same encode size and orientation.
                cameraController.switchCamera(encodeWidth, encodeHeight, orientation);
                break;

            case R.id.speaker_button:
                setSpeakerOn(!speakerOn);
                break;
            case R.id.keypad_button:

                // The keypad button toggles the drawer and shows its state as a pressed or
                // transparent background.
                if (!dialpadDrawer.isOpened()) {
                    dialpadDrawer.open();
                    keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);

                } else {
                    dialpadDrawer.close();
                    keypadButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }

                break;
            case R.id.mute_button:
                // Mute is only a dialer command; the local muted flag picks which command to send
                // next.
                if (!muted) {
                    Toast.makeText(this, getString(R.string.mute_on), Toast.LENGTH_SHORT).show();
                    sendDialerBroadcast("from_call", "start_mute");
                    muted = true;
                    muteButton.setBackgroundResource(R.drawable.btn_rec_pressed);
                } else {
                    Toast.makeText(this, getString(R.string.mute_off), Toast.LENGTH_SHORT).show();
                    sendDialerBroadcast("from_call", "stop_mute");
                    muted = false;
                    muteButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                break;
            case R.id.hold_button:
                // Hold only flips the shared static flag; nothing is sent from here.
                onHold = !onHold;
                break;
        }
    }

    /**
     * Sizes the preview to 120x160 dp, e.g. at density 2 that is (int)(240.5) = 240 by 320 pixels.
     * When the preview's left or top edge is at or before its parent's, it is moved in by 45 dp or
     * 60 dp. Position errors are only logged.
     */
    public final void setMediumPreview() {
        View videoParent = (View) cameraPreview.getParent();
        android.view.ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
        params.width = (int) ((120 * density) + 0.5f);
        params.height = (int) ((160 * density) + 0.5f);
        cameraPreview.setLayoutParams(params);
        try {
            float x = videoParent.getX();
            float y = videoParent.getY();
            float cx = cameraPreview.getX();
            float cy = cameraPreview.getY();
            if (cx <= x) {
                cameraPreview.setX(x + ((45 * density) + 0.5f));
            }
            if (cy <= y) {
                cameraPreview.setY(y + ((60 * density) + 0.5f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sizeMode = "MEDIUM";
    }

    /**
     * Sizes the preview to 75x100 dp, e.g. 150x200 pixels at density 2, without moving it.
     */
    public final void setSmallPreview() {
        android.view.ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
        params.width = (int) ((75 * density) + 0.5f);
        params.height = (int) ((100 * density) + 0.5f);
        cameraPreview.setLayoutParams(params);
        sizeMode = "SMALL";
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getNumber maps the key to the digit or symbol it carries in that device's key map.
        KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
        char keyPressed = kmap.getNumber(keyCode);
        // Digits, '#', '*' and KEYCODE_DEL are consumed here. Every other key returns
        // false.
        return (keyPressed >= '0' && keyPressed <= '9') || keyPressed == '#' || keyPressed == '*' || keyCode == KeyEvent.KEYCODE_DEL;
    }

    /**
     * Sends reject to the dialer and posts the player stop to the main thread, then stops the
     * playback controller directly.
     */
    final void rejectCall() {
        sendDialerBroadcast("from_call", "reject");
        postStopPlayback();
        // Playback exists only once the video surface has started it.
        if (playback != null)
            playback.stop();
    }

    /**
     * Safe to call more than once: the lock is released only while it is held.
     */
    public final void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Hides the content and goes fullscreen when the sensor's first value is 0 or below, and shows
     * it again above 0.
     */
    public void onSensorChanged(SensorEvent event) {
        Window mainWindow = getWindow();
        WindowManager.LayoutParams params = mainWindow.getAttributes();
        ViewGroup contentView = (ViewGroup) mainWindow.getDecorView().findViewById(android.R.id.content);
        View viewGroup = contentView.getChildAt(0);
        // A first value above 0 restores the content and clears only FLAG_FULLSCREEN. A value of 0
        // hides the content and sets fullscreen.
        if (event.values[0] > 0.0) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            viewGroup.setVisibility(View.VISIBLE);
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            viewGroup.setVisibility(View.INVISIBLE);
        }
        mainWindow.setAttributes(params);
    }

    /**
     * Cancels the old timer and task and starts the 5-second ControlsHideTask on a new daemon
     * timer. The old timer cannot be reused once cancelled, which is why a new one is made each
     * time.
     */
    public final void rescheduleHide(Timer prevTimer, TimerTask prevTask) {
        if (prevTimer != null) {
            prevTimer.cancel();
        }
        Timer timer = new Timer(true);
        if (prevTask != null) {
            prevTask.cancel();
        }
        hideTimer = timer;
        hideTask = new ControlsHideTask(this);
        timer.schedule(hideTask, 5000);
    }

    /**
     * A tap shows hidden controls with their slide animations; a tap while they are visible only
     * restarts the 5-second hide countdown. A GONE layout matches neither branch.
     */
    public final void toggleControls() {
        lastTouchTime = System.currentTimeMillis();
        Log.w("SingleTap", "visilibility : " + controlsLayout.getVisibility());
        if (controlsLayout.getVisibility() == View.INVISIBLE) {
            controlsLayout.setVisibility(View.VISIBLE);
            controlsLayout.startAnimation(slideUpButtons);
            durationLayout.setVisibility(View.VISIBLE);
            durationLayout.startAnimation(slideDownDuration);
        } else if (controlsLayout.getVisibility() == View.VISIBLE) {
            rescheduleHide(hideTimer, hideTask);
        }
    }

    // Replaces any running player and starts receiving the remote stream for the negotiated codec
    void startPlaying(RenderingSurface surface, boolean useHardwareDecoder) {
        // A player that fails to stop or release is only logged, and a new one is still created.
        Log.d("VideoCallFrameActivity", "startPlaying() function called");
        try {
            try {
                if (player != null) {
                    player.stop();
                    player.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (codecType == 264) {
                Log.d(TAG, "H.264");
                // The hardware or software player is built with codec id 264 here and 263 in the
                // other branch, at the encode size and on the given surface.
                if (useHardwareDecoder) {
                    player = new HardwareVideoPlayer(264, this);
                } else {
                    player = new SoftwareVideoPlayer(264, this);
                }
                player.setVideoSize(encodeWidth, encodeHeight);
                player.setSurface(surface);
                playback = new H264PlaybackController(player);
            } else {
                Log.d(TAG, "H.263");
                if (useHardwareDecoder) {
                    player = new HardwareVideoPlayer(263, this);
                } else {
                    player = new SoftwareVideoPlayer(263, this);
                }
                player.setVideoSize(encodeWidth, encodeHeight);
                player.setSurface(surface);
                // 263 and 2631998 share the H.263 player but need different playback controllers.
                if (codecType == 263) {
                    playback = new H263PlaybackController(player);
                } else if (codecType == 2631998) {
                    playback = new H2631998PlaybackController(player);
                }
            }
            playback.start();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }


}
