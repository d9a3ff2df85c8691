package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.AppHarness.USER;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.media.MediaStats;
import com.elvalio.itelmobiledialer.media.QualityMonitor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/** Audio calls through the stub switch, a second registered user being the far end. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    /**
     * The far end's number, known to the stub only after FarEnd adds it.
     */
    public static final String FAR = "8800000000001";
    AppHarness app;
    FarEnd far;
    /**
     * A thread-safe list, since conditions poll it while the receiver fills it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /** A second user at the stub: a signalling and a media socket speaking the wire protocol. */
    public static final class FarEnd {
        /**
         * Separate sockets keep signalling datagrams and media packets apart, each on its own free
         * local port.
         */
        final DatagramSocket sig = new DatagramSocket(), media = new DatagramSocket();
        final InetSocketAddress switchAddress;
        final InetSocketAddress relay;
        public String callId;

        public FarEnd(AppHarness app) throws Exception {
            app.stub.addUser(FAR, "pw");
            // 10 s timeouts end a test with SocketTimeoutException when a datagram never comes,
            // instead of hanging.
            sig.setSoTimeout(10000);
            media.setSoTimeout(10000);
            switchAddress = new InetSocketAddress("127.0.0.1", app.stub.port());
            send("REGISTER", FAR, "pw");
            // The REGISTERED reply carries the relay's media port in its third field; media and
            // hello are sent there.
            relay = new InetSocketAddress("127.0.0.1", Integer.parseInt(expect("REGISTERED")[2]));
        }

        public void send(String... fields) throws Exception {
            byte[] data = String.join("\t", fields).getBytes(UTF_8);
            sig.send(new DatagramPacket(data, data.length, switchAddress));
        }

        /** Lets the app's pending broadcasts run, then waits for the datagram of that verb. */
        public String[] expect(String verb) throws Exception {
            // The main looper does not run while this thread blocks in receive, so broadcasts the
            // app has queued are run first.
            shadowOf(Looper.getMainLooper()).idle();
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            String[] fields;
            // Datagrams of other verbs are read and dropped, so a test must expect verbs in the
            // order they arrive.
            do {
                sig.receive(packet);
                fields = new String(packet.getData(), 0, packet.getLength(), UTF_8).split("\t");
            } while (!fields[0].equals(verb));
            // An INVITE's second field is its call id, kept for ANSWER and hello.
            if (verb.equals("INVITE"))
                callId = fields[1];
            return fields;
        }

        public void media(byte... b) throws Exception {
            media.send(new DatagramPacket(b, b.length, relay));
        }

        public void hello() throws Exception {
            // Names this user and the current call over the media socket, so callId must already
            // be set from an INVITE.
            media(("HELLO\t" + FAR + "\t" + callId).getBytes(UTF_8));
        }

        public byte[] receive() throws Exception {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            media.receive(packet);
            // Trimmed to the received length.
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }

        /** The next media packet of that kind: 0 audio, 1 video. */
        public byte[] receive(int kind) throws Exception {
            byte[] packet;
            while ((packet = receive())[0] != kind);
            return packet;
        }

        /** The next audio sample the far end hears. */
        public int sample() throws Exception {
            byte[] packet = receive(0);
            // Bytes 3 and 4 hold a little-endian signed 16-bit sample, so 0x2C then 0x01 gives
            // 300. packet[4] is sign-extended, and the short cast keeps the sign.
            return (short) (packet[3] & 0xFF | packet[4] << 8);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // Registered before each test, so calls to FAR can be placed at once.
        far = new FarEnd(app);
        // Installs the fake microphone before any call opens one.
        microphone();
        // Records only the extra keys, such as call_finish, of every dialer broadcast.
        LocalBroadcastManager.getInstance(app.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                events.addAll(i.getExtras().keySet());
            }
        }, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
    }

    @After
    public void tearDown() throws Exception {
        // busy is static and would carry over into the next test.
        DialerService.busy = false;
        app.close();
    }

    /** The microphone: 20 ms frames of samples of 100. */
    public static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // Sleeps 20 ms per read, so the recorder delivers frames at the pace of a real 20
                // ms source instead of spinning.
                LockSupport.parkNanos(20000000);
                Arrays.fill(a, off, off + n, (short) 100);
                return n;
            }
        });
    }

    /** Like waitFor, also moving the main looper's clock on (delayed posts, animations). */
    public static void until(Callable<Boolean> condition) throws Exception {
        AppHarness.waitFor(() -> {
            // Moves the fake clock on 50 ms per round, so delayed posts such as the call timer
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** Sends a command to the service as the screens do. */
    public static void command(Context c, Intent i) {
        LocalBroadcastManager.getInstance(c).sendBroadcast(i.setAction("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    /** Fails if the app started a screen whose class name ends so. */
    public static void noneStarted(Application app, String name) {
        // Drains every started intent, so later next calls cannot see these screens.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
            assertFalse(i.getComponent().getClassName().endsWith(name));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    CallFrameGUIActivity dial(String number) throws Exception {
        // Sends the startcall command and builds the call screen the service opens for it.
        command(app.app, new Intent().putExtra("startcall", number));
        return app.next(CallFrameGUIActivity.class);
    }

    CallFrameGUIActivity connectedCall() throws Exception {
        app.startRegistered();
        CallFrameGUIActivity screen = dial(FAR);
        far.expect("INVITE");
        far.send("ANSWER", far.callId);
        // A non-empty timer shows the app has taken the ANSWER and counts the call as connected.
        until(() -> screen.timerText.length() > 0);
        // HELLO goes out once connected, before tests sample or send media.
        far.hello();
        return screen;
    }

    @Test
    public void outgoingCallConnectsTicksAndEnds() throws Exception {
        ITelMobileDialerGUI pad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        app.startRegistered();
        ((EditText) pad.findViewById(R.id.number_field)).setText(FAR);
        pad.call(null);
        CallFrameGUIActivity screen = app.next(CallFrameGUIActivity.class);
        assertEquals(FAR, text(screen, R.id.numtview));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.endcall_button_space).getVisibility());
        assertTrue(Arrays.asList(screen.getString(R.string.calling), screen.getString(R.string.call_progressing))
                .contains(text(screen, R.id.statustview)));
        String[] invite = far.expect("INVITE");
        // The INVITE's third and fourth fields must be the app's user and 0.
        assertEquals(USER + " 0", invite[2] + " " + invite[3]);
        far.send("ANSWER", far.callId);
        // Two seconds of call time must show on the timer, which until's clock advance makes pass.
        until(() -> text(screen, R.id.timertview).equals("00:02"));
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.connected), text(screen, R.id.statustview));
        assertEquals(View.VISIBLE, screen.qualityBar.getVisibility());
        screen.findViewById(R.id.endcall_button).performClick();
        far.expect("BYE");
        // Ends only when both the screen is finishing and a call_finish broadcast has arrived.
        until(() -> screen.isFinishing() && events.contains("call_finish"));
    }

    @Test
    public void incomingCallAcceptConnectsDeclineEnds() throws Exception {
        app.startRegistered();
        // INVITE fields are the call id, the caller, the callee and two 0 fields.
        far.send("INVITE", "c1", FAR, USER, "0", "0");
        CallFrameGUIActivity screen = app.next(CallFrameGUIActivity.class);
        assertEquals(screen.getString(R.string.incoming_call), text(screen, R.id.statustview));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.accept_decline_button_space).getVisibility());
        screen.findViewById(R.id.accept_button).performClick();
        far.expect("ANSWERED");
        until(() -> screen.timerText.length() > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.endcall_button_space).getVisibility());
        assertFalse(screen.isFinishing());
        far.send("BYE", "c1");
        until(screen::isFinishing);
        // A call arriving after the first one ended must open a new screen.
        far.send("INVITE", "c2", FAR, USER, "0", "0");
        CallFrameGUIActivity next = app.next(CallFrameGUIActivity.class);
        next.findViewById(R.id.decline_button).performClick();
        // Declining sends BYE for the ringing call's id.
        assertEquals("c2", far.expect("BYE")[1]);
        until(next::isFinishing);
    }

    @Test
    public void keypadSendsDigitsShowsThemAndPlaysTones() throws Exception {
        CallFrameGUIActivity screen = connectedCall();
        // Clicking the handle opens the sliding keypad and switches the handle to the close icon.
        screen.handleImage.performClick();
        assertTrue(((MultiDirectionSlidingDrawer) screen.findViewById(R.id.dialpad_drawer)).isOpened());
        assertEquals(R.drawable.ic_callframe_dtmfpad_close, shadowOf(screen.handleImage.getDrawable()).getCreatedFromResId());
        for (int id : new int[] { R.id.cp_five, R.id.cp_star, R.id.cp_hash })
            screen.findViewById(id).performClick();
        // Digits are echoed on screen in the order pressed.
        assertEquals("5*#", text(screen, R.id.enternumber));
        for (String d : new String[] { "5", "*", "#" })
            assertEquals(d, far.expect("DTMF")[2]);
        StringBuilder tones = new StringBuilder();
        for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones())
            tones.append(t.type()).append(' ');
        // ToneGenerator types 5, 10 and 11 are the DTMF tones for 5, star and pound.
        assertEquals("5 10 11 ", tones.toString());
    }

    @Test
    public void muteSpeakerBluetoothAndLevelsChangeTheAudio() throws Exception {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // A default adapter that is enabled, with a headset proxy holding one connected device, so
        // the app finds Bluetooth audio available.
        shadowOf(bt).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(bt.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(bt).setProfileProxy(BluetoothProfile.HEADSET, headset);
        CallFrameGUIActivity screen = connectedCall();
        AudioManager audio = (AudioManager) app.service.get().getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar) screen.findViewById(R.id.in_control)).setProgress(2);
        ((SeekBar) screen.findViewById(R.id.out_control)).setProgress(3);
        // With the input level at progress 2, the far end hears 300, three times the microphone's
        // 100.
        until(() -> far.sample() == 300);
        // Labels are numbered from 1: progress 2 lights in_control_3 and progress 3 lights
        // out_control_4, while in_control_1 stays white.
        assertEquals(Color.GREEN, ((TextView) screen.findViewById(R.id.in_control_3)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.in_control_1)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) screen.findViewById(R.id.out_control_4)).getCurrentTextColor());
        // The output bar's progress 3 ends up as outGain 4 in the service's audio object.
        assertEquals(4, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(app.service.get(), "audio"), "outGain"));
        for (int id : new int[] { R.id.mute_button, R.id.speaker_button, R.id.bluetooth_button })
            screen.findViewById(id).performClick();
        // After mute the far end hears 0, and speaker and Bluetooth SCO must be on in the same
        // AudioManager.
        until(() -> far.sample() == 0 && audio.isMicrophoneMute() && audio.isSpeakerphoneOn() && audio.isBluetoothScoOn());
    }

    @Test
    public void qualityBarShowsWhatQualityMonitorMakesOfMediaStats() throws Exception {
        CallFrameGUIActivity screen = connectedCall();
        // sequence 0 then 300: 299 frames missing, 59 by the screen's measure: poor
        far.media(new byte[] { 0, 0, 0, 0, 0 });
        // Byte 0 is the audio kind, and bytes 1 and 2 hold the big-endian sequence: 1 and 44 give
        // 300.
        far.media(new byte[] { 0, 1, 44, 0, 0 });
        // Both packets must be counted before the monitor is read.
        until(() -> MediaStats.totalCount == 2);
        // The gap between sequences 0 and 300 leaves 300-0-1 = 299 frames missing.
        assertEquals(299, QualityMonitor.getMissingCount());
        until(() -> {
            // Each round pushes a duration to the service; the loop ends once the screen shows
            // poor quality.
            app.service.get().displayDuration("00:05");
            return screen.getString(R.string.quality_poor).equals(screen.linkQualityText.getText().toString());
        });
    }

    @Test
    public void callThroughWhenUnregisteredDialsThePhoneNumberAndCallLogClearsIt() throws Exception {
        // Call-through is switched on at the stub, and the stub's copy of the user gets another
        // password, so the app's login is refused.
        app.stub.flags().put("CALLTHROUGH", "1");
        app.stub.addUser(USER, "not the app's password");
        ITelMobileDialerGUI pad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        app.start();
        // The dialpad shows invalid login once the refusal arrives.
        until(() -> text(pad, R.id.display_status).equals(pad.getString(R.string.invalid_login)));
        ((EditText) pad.findViewById(R.id.number_field)).setText("0123");
        pad.call(null);
        Intent[] call = new Intent[1];
        // Unregistered, the app dials through the phone network: the intent sought is ACTION_CALL,
        // and other started intents are skipped.
        until(() -> (call[0] = shadowOf(app.app).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(call[0].getAction()));
        // The typed 0123 is dialled as tel:8800000000123.
        assertEquals("tel:8800000000123", call[0].getDataString());
        assertTrue(DialerService.callThroughActive);
        ContentResolver log = app.service.get().getContentResolver();
        // A one-row call log cursor whose close does nothing. Notifying the call log URI then
        // makes the service clear callThroughActive and allow direct dialling again.
        shadowOf(log).setCursor(CallLog.Calls.CONTENT_URI, new BaseCursor() {
            public int getCount() {
                return 1;
            }

            public void close() {
            }
        });
        log.notifyChange(Uri.parse("content://call_log/calls"), null);
        until(() -> !DialerService.callThroughActive && DialerService.directDialAllowed);
    }

    @Test
    public void secondCallWhileInCallIsRefused() throws Exception {
        CallFrameGUIActivity screen = connectedCall();
        // A second startcall while connected only shows the call_progressing toast.
        command(app.app, new Intent().putExtra("startcall", "8800000000002"));
        until(() -> screen.getString(R.string.call_progressing).equals(ShadowToast.getTextOfLatestToast()));
        noneStarted(app.app, "CallFrameGUIActivity");
        // had a second INVITE gone out, the switch's CALL_FAIL for it would end this call
        String tick = screen.timerText.getText().toString();
        // The timer still ticking shows that the first call stayed up.
        until(() -> !screen.timerText.getText().toString().equals(tick));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void callsThatCannotGoThroughEndOrAreTurnedAway() throws Exception {
        app.startRegistered();
        // a callee the switch does not know: its CALL_FAIL ends the call
        CallFrameGUIActivity screen = dial("8800000000009");
        until(() -> screen.isFinishing() && events.contains("call_finish"));
        // a caller whose login the switch refused gets its call failure and rings nothing
        far.send("UNREGISTER", FAR);
        far.send("REGISTER", FAR, "wrong");
        far.expect("UNAUTHORIZED");
        far.send("INVITE", "c0", FAR, USER, "0", "0");
        // The INVITE from the refused login comes back as CALL_FAIL with 401 in its third field.
        assertEquals("401", far.expect("CALL_FAIL")[2]);
        noneStarted(app.app, "CallFrameGUIActivity");
        // Registered again properly, so the next INVITE reaches the app.
        far.send("REGISTER", FAR, "pw");
        far.expect("REGISTERED");
        // during a phone-network call a switch call is refused and rings nothing
        shadowOf((TelephonyManager) app.service.get().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        far.send("INVITE", "c1", FAR, USER, "0", "0");
        // The app answers c1 with BYE instead of ringing.
        assertEquals("c1", far.expect("BYE")[1]);
        noneStarted(app.app, "CallFrameGUIActivity");
    }
}
