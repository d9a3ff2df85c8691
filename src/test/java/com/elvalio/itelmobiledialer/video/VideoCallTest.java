/*
 * Video calls through the stub switch between the app and a far end in the test, using frames from
 * the camera shadow. setUp adds two cameras, chooses the hardware H.264 library, and installs
 * MediaCodec shadows. The encoder copies its input, and the decoder copies and counts it, or
 * throws while broken is set. The helpers build calls in order: ring delivers an INVITE, answer
 * accepts it and waits for the call screen, and accept also hands that screen its surfaces. frame
 * pushes a preview picture and farPicture sends the far end's video. tearDown clears the static
 * hold flag before closing the harness.
 */
package com.elvalio.itelmobiledialer.video;

import static com.elvalio.itelmobiledialer.AppHarness.USER;
import static com.elvalio.itelmobiledialer.dialer.CallScreenTest.FAR;
import static com.elvalio.itelmobiledialer.dialer.CallScreenTest.command;
import static com.elvalio.itelmobiledialer.dialer.CallScreenTest.microphone;
import static com.elvalio.itelmobiledialer.dialer.CallScreenTest.noneStarted;
import static com.elvalio.itelmobiledialer.dialer.CallScreenTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.dialer.CallScreenTest.FarEnd;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.media.AudioStatus;
import com.elvalio.itelmobiledialer.media.MediaStats;
import com.elvalio.itelmobiledialer.video.player.SoftwareVideoPlayer;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ffmpeg.FfmpegCodec;

/** Video calls through the stub switch, with the camera shadow's frames and a far end in the test. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    AppHarness app;
    FarEnd far;
    /**
     * Counts the frames the shadow decoder received; tests wait on it to know that far video
     * reached the player.
     */
    final AtomicInteger decoded = new AtomicInteger();
    /**
     * Volatile because the codec callback reads it on another thread; when set, decoding throws so
     * the fallback can be seen.
     */
    volatile boolean broken;
    /**
     * Put in byte 3 of each far picture and incremented every time, so each packet carries a new
     * value there.
     */
    byte seq;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        far = new FarEnd(app);
        microphone();
        app.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString(VideoSupport.H264_LIBRARY, VideoSupport.HARDWARE)
                .commit();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Camera 0 faces back and camera 1 faces front, the values of Camera.CameraInfo's
            // facing constants.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Since the encoder copies its input, the bytes of a sent packet after the header are the
        // raw frame bytes, so a frame filled with 0x55 shows up as 85.
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            if (broken)
                throw new IllegalStateException("no decoder");
            decoded.incrementAndGet();
            out.put(in);
        }));
    }

    @After
    public void tearDown() throws Exception {
        // onHold is static, so a test that ends on hold would otherwise start the next one on
        // hold.
        VideoCallFrameActivity.onHold = false;
        app.close();
    }

    IncomingVideoCallAcitivity ring(String id, String codec) throws Exception {
        far.send("INVITE", id, FAR, USER, "1", codec);
        // The far end must know the call id so its later ANSWERED and BYE lines name this call.
        far.callId = id;
        return app.next(IncomingVideoCallAcitivity.class);
    }

    /** Accepts: the call screen, before its window gives it surfaces. */
    VideoCallFrameActivity answer(IncomingVideoCallAcitivity in) throws Exception {
        in.findViewById(R.id.video_accept_button).performClick();
        far.expect("ANSWERED");
        far.hello();
        return app.next(VideoCallFrameActivity.class);
    }

    /** Accepts, then gives the call screen its surfaces as the window would. */
    VideoCallFrameActivity accept(IncomingVideoCallAcitivity in, SurfaceHolder video) throws Exception {
        VideoCallFrameActivity screen = answer(in);
        // Robolectric windows never create surfaces, so the callbacks the window would call are
        // invoked by hand.
        screen.cameraCallback.surfaceCreated(VideoCallFrameActivity.cameraPreview.getHolder());
        screen.videoCallback.surfaceCreated(video);
        return screen;
    }

    /** A 320x240 NV21 camera frame of one byte value. */
    static void frame(int fill) {
        // 320 * 240 * 3 / 2 = 115200 bytes: a full-size luma plane plus two quarter-size chroma
        // planes.
        byte[] picture = new byte[320 * 240 * 3 / 2];
        Arrays.fill(picture, (byte) fill);
        // The open camera is held in CameraController's static camera field; its shadow delivers
        // the preview to the app's callback.
        Camera camera = ReflectionHelpers.getStaticField(CameraController.class, "camera");
        shadowOf(camera).invokePreviewCallback(picture);
    }

    void farPicture() throws Exception {
        far.media(new byte[] { 1, 1, 0, seq++, 0x65, 1, 2 });
    }

    /** A tap on the video. */
    static void tap(VideoCallFrameActivity screen) {
        // ACTION_DOWN (0) then ACTION_UP (1) 9 ms later at the same point: a tap, not a drag.
        screen.onTouchEvent(MotionEvent.obtain(0, 0, 0, 50, 50, 0));
        screen.onTouchEvent(MotionEvent.obtain(0, 9, 1, 50, 50, 0));
    }

    @Test
    public void outgoingVideoCallSendsCameraFramesShowsFarStreamAndEnds() throws Exception {
        ITelMobileDialerGUI pad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        app.startRegistered();
        ((EditText) pad.findViewById(R.id.number_field)).setText(FAR);
        pad.findViewById(R.id.video_call_button).performClick();
        OutgoingVideoCallerAcitivity out = app.next(OutgoingVideoCallerAcitivity.class);
        String[] invite = far.expect("INVITE");
        assertEquals("1 0", invite[3] + " " + invite[4]);
        far.send("ANSWER", far.callId);
        far.hello();
        VideoCallFrameActivity screen = app.next(VideoCallFrameActivity.class);
        // The outgoing screen closes once the call screen opens.
        assertTrue(out.isFinishing());
        screen.cameraCallback.surfaceCreated(VideoCallFrameActivity.cameraPreview.getHolder());
        screen.videoCallback.surfaceCreated(screen.videoView.getHolder());
        frame(0x55);
        // the picture is one NAL unit, too big for a packet: FU-A fragments, the first one starting it
        byte[] packet = far.receive(1);
        // In the low five bits of byte 4, 28 marks a fragment. In the top two bits of byte 5, 128
        // means the start flag is set and the end flag is clear. Byte 6 is 85, the 0x55 fill,
        // copied through by the shadow encoder.
        assertEquals("28 128 85", (packet[4] & 0x1F) + " " + (packet[5] & 0xC0) + " " + packet[6]);
        // Keeps sending far pictures until one is decoded, since the first ones can arrive before
        // the player is ready.
        until(() -> {
            farPicture();
            return decoded.get() > 0;
        });
        screen.findViewById(R.id.endcall_button).performClick();
        far.expect("BYE");
        // Ending the call must also release the audio, so AudioStatus.active goes back to 0.
        until(() -> screen.isFinishing() && AudioStatus.active == 0);
    }

    @Test
    public void incomingVideoCallShowsCodecAcceptRunsBothStreamsDeclineEnds() throws Exception {
        app.startRegistered();
        IncomingVideoCallAcitivity in = ring("v1", "2");
        // Codec "2" in the INVITE is shown as H.263-1998.
        assertEquals(in.getString(R.string.video_codec, "H.263-1998"),
                ((TextView) in.findViewById(R.id.video_codec_type)).getText().toString());
        Bitmap[] shown = new Bitmap[1];
        // Captures the last bitmap the player draws, so the displayed picture can be inspected.
        Canvas canvas = new Canvas() {
            public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
                shown[0] = b;
            }
        };
        VideoCallFrameActivity screen = accept(in, new FakeSurfaceHolder() {
            public Canvas lockCanvas() {
                return canvas;
            }
        });
        frame(0x55);
        byte[] packet = far.receive(1);
        // The payload from byte 6 decodes with FfmpegCodec to a full 115200-byte frame.
        byte[] sent = new FfmpegCodec().decode(Arrays.copyOfRange(packet, 6, packet.length));
        assertEquals(320 * 240 * 3 / 2, sent.length);
        byte[] picture = new byte[sent.length];
        Arrays.fill(picture, (byte) 128);
        byte[] data = new FfmpegCodec().encode(picture);
        // A uniform gray frame is encoded and sent behind a 6-byte header, with sequence 0.
        far.media(ByteBuffer.allocate(6 + data.length).put(new byte[] { 1, 1, 0, 0, 0, 0 }).put(data).array());
        until(() -> shown[0] != null);
        // The drawn bitmap is 240 wide and 320 tall, the frame's sides swapped, and its pixel is
        // an opaque gray close to the 128 fill.
        assertEquals(240 + " " + 320 + " " + 0xFF828282,
                shown[0].getWidth() + " " + shown[0].getHeight() + " " + shown[0].getPixel(5, 5));
        far.send("BYE", "v1");
        until(screen::isFinishing);
        IncomingVideoCallAcitivity next = ring("v2", "0");
        // Declining answers the ringing call with a BYE carrying its id and closes the screen.
        next.findViewById(R.id.video_decline_button).performClick();
        assertEquals("v2", far.expect("BYE")[1]);
        assertTrue(next.isFinishing());
        // ended before its video surface came
        VideoCallFrameActivity early = answer(ring("v3", "0"));
        early.findViewById(R.id.endcall_button).performClick();
        assertEquals("v3", far.expect("BYE")[1]);
        until(early::isFinishing);
        // a screen that the system destroys during the call no longer hears the service
        VideoCallFrameActivity gone = answer(ring("v4", "0"));
        app.built.pause().stop().destroy();
        // Once destroyed, the screen's receiver is gone from LocalBroadcastManager's mReceivers
        // map, so later broadcasts cannot reach the dead activity.
        assertFalse(ReflectionHelpers.<Map<?, ?>>getField(LocalBroadcastManager.getInstance(app.app), "mReceivers")
                .containsKey(gone.dialerReceiver));
        // Ends the last call so that no call is left open when the harness closes.
        far.send("BYE", "v4");
    }

    @Test
    public void inCallSoundGoesBothWaysAndControlsActAndHideFiveSecondsAfterTheLastTap() throws Exception {
        app.startRegistered();
        VideoCallFrameActivity screen = accept(ring("v1", "0"), new FakeSurfaceHolder());
        AudioManager audio = (AudioManager) app.service.get().getSystemService(Context.AUDIO_SERVICE);
        // the call's sound both ways, the far end's frames played and none taken for the pictures
        assertEquals(100, far.sample());
        // Four audio-only frames; all four must be counted as played, and none used for pictures.
        for (byte n = 0; n < 4; n++)
            far.media(new byte[] { 0, 0, n, 7, 0 });
        until(() -> MediaStats.totalCount == 4);
        // a frame taken while on hold is not sent
        screen.findViewById(R.id.hold_button).performClick();
        frame(0x11);
        screen.findViewById(R.id.hold_button).performClick();
        frame(0x22);
        // The frame taken on hold (0x11) is dropped, so the first packet received carries 0x22 in
        // byte 6.
        assertEquals(0x22, far.receive(1)[6]);
        screen.findViewById(R.id.cameraSwitchButton).performClick();
        // After the switch, the last camera opened is camera 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // A video call turns the speakerphone on by itself; the speaker button then turns it off.
        until(audio::isSpeakerphoneOn);
        screen.findViewById(R.id.mute_button).performClick();
        screen.findViewById(R.id.speaker_button).performClick();
        until(() -> audio.isMicrophoneMute() && !audio.isSpeakerphoneOn() && far.sample() == 0);
        MultiDirectionSlidingDrawer drawer = (MultiDirectionSlidingDrawer) screen.findViewById(R.id.dialpad_drawer);
        screen.keypadButton.performClick();
        assertTrue(drawer.isOpened());
        // The drawer handle shows the close icon while the pad is open.
        assertEquals(R.drawable.ic_callframe_dtmfpad_close, shadowOf(screen.dialpadHandle.getDrawable()).getCreatedFromResId());
        screen.keypadButton.performClick();
        assertFalse(drawer.isOpened());
        // a tap on the preview makes it small, the next one medium again
        for (int dp : new int[] { 75, 120 }) {
            VideoCallFrameActivity.cameraPreview.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 5, 5, 0));
            VideoCallFrameActivity.cameraPreview.dispatchTouchEvent(MotionEvent.obtain(0, 9, 1, 5, 5, 0));
            // The width is in pixels, dp scaled by density and rounded: at density 1.5, 75 dp
            // gives (int) (112.5 + 0.5) = 113 px.
            assertEquals((int) (dp * screen.density + 0.5f), VideoCallFrameActivity.cameraPreview.getLayoutParams().width);
        }
        // The controls hide by themselves after their initial timeout.
        until(() -> screen.controlsLayout.getVisibility() == View.INVISIBLE);
        tap(screen);
        assertEquals(View.VISIBLE, screen.controlsLayout.getVisibility());
        // shown, they set a hide for 5 s later; a tap 3 s on puts it off until 5 s after that tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Looper time and wall time both move, so the hide is measured against the tap's
        // lastTouchTime. If the second tap did not restart the 5-second wait, the controls would
        // hide about 1 s after it.
        Thread.sleep(3000);
        tap(screen);
        until(() -> screen.controlsLayout.getVisibility() == View.INVISIBLE);
        // The controls hide only 5 s or more after the latest tap.
        assertTrue(System.currentTimeMillis() - screen.lastTouchTime >= 5000);
    }

    @Test
    public void withoutCameraNoVideoCallIsPlaced() throws Exception {
        // With no camera, registration itself shows the video refusal toast.
        ShadowCamera.clearCameraInfo();
        app.startRegistered();
        String refusal = app.app.getString(R.string.video_calling_is_not_supported);
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // calltype 1 asks for a video call, which is refused with the same toast.
        command(app.app, new Intent().putExtra("startcall", FAR).putExtra("calltype", 1));
        until(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        noneStarted(app.app, "OutgoingVideoCallerAcitivity");
    }

    @Test
    public void refusedVideoCallClosesAndFailingDecoderFallsBackToFfmpeg() throws Exception {
        app.startRegistered();
        command(app.app, new Intent().putExtra("startcall", FAR).putExtra("calltype", 1));
        OutgoingVideoCallerAcitivity out = app.next(OutgoingVideoCallerAcitivity.class);
        // Rejecting the INVITE by its call id closes the outgoing screen, and no call screen
        // opens.
        far.send("REJECT", far.expect("INVITE")[1]);
        until(out::isFinishing);
        noneStarted(app.app, "VideoCallFrameActivity");
        // Every decode now throws, so the call that follows must switch to the ffmpeg player.
        broken = true;
        VideoCallFrameActivity screen = accept(ring("v1", "0"), new FakeSurfaceHolder());
        until(() -> {
            farPicture();
            // The fallback is stored in preferences as the H.264 library, so later calls start
            // with ffmpeg.
            return VideoSupport.FFMPEG.equals(screen.prefs.getString(VideoSupport.H264_LIBRARY, ""));
        });
        // The running player is replaced by the software one.
        assertTrue(screen.player instanceof SoftwareVideoPlayer);
    }
}
