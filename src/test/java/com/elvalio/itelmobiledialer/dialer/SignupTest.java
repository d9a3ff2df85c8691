/*
 * Drives first-install signup: each test writes an operator code, creates DialerService directly
 * and takes the signup screen it starts. That screen's class follows the stub's "signup" flag: ""
 * gives SignupActivity and "100" gives SignupActivityWithSMS. The number is typed and sent; the
 * PIN then comes from the switch, or by an SMS that is built here as a raw PDU and broadcast as
 * SMS_RECEIVED. Outcomes are read from toasts, from the "MobileDialer" preferences (TEMP_PIN,
 * password, username) and from SIPProvider.registered.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

/**
 * Signup from the service's start on a first install (no username or password stored: the splash,
 * which seeds them, is left out), with the PIN from the switch or by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    /**
     * The number entered on the signup screen; after signup it must also be the stored username.
     */
    private static final String PHONE = "5551234";
    private AppHarness app;

    @After
    public void stop() throws Exception {
        app.close();
    }

    @Test
    public void pinFromSwitchStoresPasswordThenRegisters() throws Exception {
        // an empty number is refused first
        SignupActivity screen = signup(SignupActivity.class, "", "");
        // Waits until the PIN timer exists and no verification is running, then advances the main
        // looper 2 s for delayed work before checking the refusal.
        waitFor(() -> screen.pinTimer != null && !screen.verifying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertInvalidPin(screen);
        ((EditText) screen.findViewById(R.id.signup_number)).setText(PHONE);
        screen.findViewById(R.id.signup_button).performClick();
        // Registration with the switch shows the PIN was accepted.
        waitFor(() -> SIPProvider.registered);
        Robolectric.buildActivity(SplashScreen.class).setup(); // a later start keeps this login
        // The stored password must be one the stub accepts for PHONE.
        assertTrue(app.stub.auth(PHONE, prefs().getString("password", "")));
        assertEquals(PHONE, prefs().getString("username", ""));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.signup_success)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedOrUnansweredPinIsInvalidPassword() throws Exception {
        SignupActivity screen = signup(SignupActivityWithSMS.class, "100", PHONE);
        // Waits for the toast that the signup SMS went out before any PIN SMS is sent.
        waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.signup_sms_sent)));
        // A PIN from the SIGNUP sender that the switch did not issue must be refused.
        sms("SIGNUP", "99999");
        waitFor(() -> screen.pinTimer != null && !screen.verifying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertInvalidPin(screen);
        // the switch no longer answers: the 20 s run out
        ShadowToast.reset();
        app.stub.close();
        sms("SIGNUP", "1234");
        // 21 s of main-looper time passes the 20 s wait with a second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertInvalidPin(screen);
    }

    @Test
    public void smsSignupAcknowledgedThenPinBySms() throws Exception {
        SignupActivity screen = signup(SignupActivityWithSMS.class, "100", PHONE);
        waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.signup_sms_sent)));
        String pin;
        // Reads the PIN the stub issued for PHONE from its private pins map while holding the
        // stub's monitor.
        synchronized (app.stub) {
            pin = ReflectionHelpers.<Map<String, String>>getField(app.stub, "pins").get(PHONE);
        }
        // From sender "12345" rather than "SIGNUP", the PIN must be ignored, so no TEMP_PIN is
        // stored.
        sms("12345", pin);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs().getString("TEMP_PIN", null));
        // The same PIN from SIGNUP completes signup and must become the password.
        sms("SIGNUP", pin);
        waitFor(() -> SIPProvider.registered);
        assertEquals(pin, prefs().getString("password", ""));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noSignupWithoutAutoProvision() throws Exception {
        app = new AppHarness();
        app.stub.flags().put("AUTO_PROVISION", "0");
        // An array lets the anonymous receiver set the value; |= keeps it true once any broadcast
        // carries the stun-processed extra.
        boolean[] processed = { false };
        LocalBroadcastManager.getInstance(app.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                processed[0] |= intent.hasExtra("broadcast_message_stun_processed");
            }
        }, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        startService();
        // Waits until the service reports that stun was processed, then checks that it started no
        // activity and did not register.
        waitFor(() -> processed[0]);
        assertNull(shadowOf(app.app).getNextStartedActivity());
        assertFalse(SIPProvider.registered);
    }

    /** The service as on a first install; the signup screen it opens; the number entered and sent. */
    private SignupActivity signup(Class<? extends SignupActivity> type, String signupNumbers, String phone) throws Exception {
        app = new AppHarness();
        // signupNumbers goes into the stub's "signup" flag before the service starts.
        app.stub.flags().put("signup", signupNumbers);
        startService();
        SignupActivity screen = app.next(type);
        // The exact class is compared because SignupActivityWithSMS extends SignupActivity.
        assertEquals(type, screen.getClass());
        ((EditText) screen.findViewById(R.id.signup_number)).setText(phone);
        screen.findViewById(R.id.signup_button).performClick();
        return screen;
    }

    private void startService() {
        // commit writes synchronously, so the operator code is stored before the service is
        // created.
        prefs().edit().putString("op_code", "81725").commit();
        // Only onCreate is run; the service is kept in app.service.
        app.service = Robolectric.buildService(DialerService.class).create();
    }

    private void assertInvalidPin(SignupActivity screen) {
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.invalid_password)));
        assertNull(prefs().getString("TEMP_PIN", null));
        assertNull(prefs().getString("password", null));
        assertTrue(screen.findViewById(R.id.signup_button).isEnabled());
    }

    private SharedPreferences prefs() {
        return app.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /** The phone's SMS_RECEIVED broadcast of a GSM SMS-DELIVER PDU (alphanumeric sender, 7-bit text). */
    private void sms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        // Sender address length in semi-octets: the packed characters take length*7 bits at four
        // bits each, rounded up, so "SIGNUP" gives (6*7+3)/4 = 11.
        pdu.write((from.length() * 7 + 3) / 4);
        pdu.write(0xD0);
        pdu.write(pack(from), 0, pack(from).length);
        // The last byte is the user-data length, counted in characters because each one takes a
        // single septet.
        byte[] rest = { 0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length() };
        pdu.write(rest, 0, rest.length);
        pdu.write(pack(body), 0, pack(body).length);
        // Sent as an ordinary app-wide broadcast with the PDU in the "pdus" extra, so the app's
        // SMS receiver gets it.
        app.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
                new Object[] { pdu.toByteArray() }));
    }

    private static byte[] pack(String text) {
        // Packs 7-bit characters back to back: n characters need ceil(7n/8) bytes, so "1234" gives
        // (28+7)/8 = 4.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit 7i; its low bits go into byte 7i/8 shifted by 7i%8, and
            // the compound |= drops whatever overflows the byte.
            int bit = i * 7, c = text.charAt(i);
            packed[bit / 8] |= c << bit % 8;
            // Seven bits fit in the current byte only when the offset is 0 or 1; from offset 2 the
            // top bits spill into the next byte. For i = 2, bit 14 is byte 1 offset 6: c<<6 leaves
            // two bits there and c>>2 puts the other five in byte 2.
            if (bit % 8 > 1)
                packed[bit / 8 + 1] |= c >> 8 - bit % 8;
        }
        return packed;
    }
}
