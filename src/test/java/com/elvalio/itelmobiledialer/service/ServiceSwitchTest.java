/*
 * Runs the dialer service against the stub switch from the app's start: registration results, the
 * operator-code prompt, loss of network, the screen-off pause and its alarm, keep-alive, contact
 * sync, push polling and sign-out. Each test builds its own harness and sets stub state (balances,
 * flags, users) before starting. It then watches the outcome through the dialpad's views,
 * SIPProvider's static fields, broadcasts and peers that stand for other users. Asynchronous work
 * is awaited with waitFor polling, and the harness is closed after each test.
 */
package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.AppHarness.USER;
import static com.elvalio.itelmobiledialer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.Peer;
import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.SplashScreen;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The service against the stub switch, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSwitchTest {
    private AppHarness app;

    @After
    public void stop() throws Exception {
        app.close();
    }

    @Test
    public void registrationShowsStatusImageBalanceAndFlags() throws Exception {
        app = new AppHarness();
        // Set before start, so the first balance the switch reports is 12.5, shown with two
        // decimals as "12.50".
        app.stub.balance(USER, 12.5);
        app.stub.flags().put("codec", "2");
        // A comma-separated list that the app splits into signupNumbers ["100", "101"].
        app.stub.flags().put("signup", "100,101");
        // The dialpad is built before the service starts, so it is already on screen when the
        // first status arrives.
        ITelMobileDialerGUI dialpad = dialpad();
        app.startRegistered();
        waitFor(() -> text(dialpad, R.id.balance).equals("Balance: 12.50"));
        assertEquals(dialpad.getString(R.string.registered), text(dialpad, R.id.display_status));
        assertEquals(R.drawable.active, image(dialpad));
        StunInfo flags = SIPProvider.getStunInfo();
        // Only codec and signup were changed; the stub's other flags leave VOIP, IM and
        // auto-provisioning on and call-through off.
        assertTrue(flags.VOIP && flags.IM && flags.AUTO_PROVISION && !flags.CALLTHROUGH);
        assertEquals(2, flags.videoCodec);
        assertEquals(Arrays.asList("100", "101"), flags.signupNumbers);
        // The port is compared as text because the stub holds every flag as a string.
        assertEquals(app.stub.flags().get("topup_port"), "" + flags.mobileTopUpServerPort);
    }

    @Test
    public void refusedLoginShowsInvalidLoginAndStopsRegistering() throws Exception {
        app = new AppHarness();
        // The stub now knows the user with a different password, so the login is refused.
        app.stub.addUser(USER, "another password");
        ITelMobileDialerGUI dialpad = dialpad();
        app.start();
        waitFor(() -> text(dialpad, R.id.display_status).equals(dialpad.getString(R.string.invalid_login)));
        assertEquals(R.drawable.inactive, image(dialpad));
        // A refused login must not leave a registration pending for a retry.
        assertFalse(SIPProvider.registered || app.service.get().sipProvider.registering);
    }

    @Test
    public void operatorCodeAskedStoredThenRegisters() throws Exception {
        AlertDialog prompt = startWithoutOperatorCode();
        ((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(prompt, "mAlert"), "mView")).setText("42");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> SIPProvider.registered);
        assertEquals("42", prefs().getString("op_code", ""));
    }

    @Test
    public void operatorCodeCancelClosesSplashUnregistered() throws Exception {
        // Cancelling the prompt must close the splash without ever starting registration.
        startWithoutOperatorCode().cancel();
        waitFor(() -> app.splash.isFinishing());
        assertFalse(SIPProvider.registered || DialerService.isRunning);
    }

    @Test
    public void noNetworkTellsSplash() throws Exception {
        app = new AppHarness();
        // No active network at start: the splash shows a toast and closes.
        shadowOf((ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.start();
        waitFor(() -> app.splash.isFinishing());
        assertTrue(ShadowToast.showedToast(app.app.getString(R.string.network_unavailable)));
        assertFalse(SIPProvider.registered || DialerService.isRunning);
    }

    @Test
    public void pauseUnregistersAndStopsThenPushRegistersAgain() throws Exception {
        app = new AppHarness();
        List<Intent> exits = new ArrayList<>();
        BroadcastReceiver exit = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts carrying an "exit" extra are kept; one on each of the two
                // actions makes the two the pause waits for.
                if (intent.hasExtra("exit"))
                    exits.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app.app).registerReceiver(exit, new IntentFilter("splash_intent"));
        LocalBroadcastManager.getInstance(app.app).registerReceiver(exit,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        app.startRegistered();
        Peer peer = new Peer(app.stub, "200");
        // Turning the screen off schedules a pause alarm 180000 ms (3 minutes) later on the
        // elapsed-realtime clock.
        app.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 180000, alarm.triggerAtTime);
        alarm.operation.send();
        // Firing the alarm starts the service again; the test hands that start intent to
        // startCommand itself, as the system would.
        app.service.withIntent(shadowOf(app.app).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> shadowOf(app.service.get()).isStoppedBySelf() && exits.size() == 2);
        // While paused, the user is published with presence 0 and the switch holds its messages;
        // the MSG_STATUS answer carries the status in field 3.
        peer.expect("PRESENCE\t" + USER + "\t0");
        peer.send("MSG", "m1", "200", USER, "", "hi");
        assertEquals("202", peer.expect("MSG_STATUS").split("\t")[3]);
        app.service.destroy();
        // A new service created by a push registers again and fetches the held message, so one
        // message from 200 is stored.
        app.service = Robolectric.buildService(DialerService.class, new Intent().putExtra("got_push", "")).create();
        waitFor(() -> SIPProvider.registered && messages("200") == 1);
    }

    @Test
    public void pauseWaitsWhileCallInProgress() throws Exception {
        app = new AppHarness();
        app.startRegistered();
        Peer peer = new Peer(app.stub, "200");
        gui("startcall", "200");
        shadowOf(Looper.getMainLooper()).idle();
        peer.expect("INVITE");
        // The pause command arrives while a call is up.
        app.service.withIntent(new Intent().putExtra("stop_registration_and_unpublish", "")).startCommand(0, 2);
        boolean[] done = { false };
        // A Handler runs its messages in order, so once this marker runs, work posted to
        // workerHandler before it has run too, and the assertion does not race it.
        app.service.get().workerHandler.post(() -> done[0] = true);
        waitFor(() -> done[0]);
        // With a call in progress the pause does nothing: the user stays registered and the
        // service keeps running.
        assertTrue(SIPProvider.registered && !shadowOf(app.service.get()).isStoppedBySelf());
        // Rejecting from the call screen ends the call with a BYE to the far end.
        gui("from_call", "reject");
        shadowOf(Looper.getMainLooper()).idle();
        peer.expect("BYE");
    }

    @Test
    public void networkLossShowsUnregisteredAndReturnRegisters() throws Exception {
        app = new AppHarness();
        ITelMobileDialerGUI dialpad = dialpad();
        app.startRegistered();
        ConnectivityManager cm = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The service reacts to the connectivity broadcast, not to the shadow's state alone, so
        // each change is followed by one.
        app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> text(dialpad, R.id.display_status).equals(dialpad.getString(R.string.unregistered)));
        assertEquals(R.drawable.inactive, image(dialpad));
        shadowOf(cm).setActiveNetworkInfo(network);
        app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> image(dialpad) == R.drawable.active);
    }

    @Test
    public void keepAliveRefreshSyncPollAndSignOut() throws Exception {
        app = new AppHarness();
        ITelMobileDialerGUI dialpad = dialpad();
        app.startRegistered();
        // keep-alive every 30 s: its answer brings the balance
        app.stub.balance(USER, 3);
        // Idling 31 s passes one 30-second keep-alive, whose answer carries the new balance of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> text(dialpad, R.id.balance).equals("Balance: 3.00"));
        // the screen back on cancels the pause and refreshes
        app.stub.balance(USER, 4);
        app.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen on right after screen off cancels the pause alarm and refreshes, which brings the
        // balance of 4.
        app.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> text(dialpad, R.id.balance).equals("Balance: 4.00"));
        assertNull(alarms().peekNextScheduledAlarm());
        // a changed contact with a user's number: the sync makes it a friend
        Peer peer = new Peer(app.stub, "200");
        shadowOf(app.service.get().getContentResolver()).setCursor(Phone.CONTENT_URI, new BaseCursor() {
            boolean read;

            public boolean moveToNext() {
                // Yields exactly one row: the first call sets read and returns true, and every
                // later call returns false.
                return !read && (read = true);
            }

            public String getString(int column) {
                // Every column reads "200", so the changed contact's number is the peer's.
                return "200";
            }

            public void close() {
            }
        });
        // A change on the contacts URI starts the sync, which finds 200 is a user and stores it as
        // a friend.
        app.app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        waitFor(() -> count(CallHistoryManager.getInstance(app.app).getFriends("200")) == 1);
        // the switch lost the user's address and stored a message: a push polls it
        peer.send("UNREGISTER", USER);
        peer.send("MSG", "m1", "200", USER, "", "hi");
        assertEquals("202", peer.expect("MSG_STATUS").split("\t")[3]);
        app.service.withIntent(new Intent().putExtra("got_push", "")).startCommand(0, 2);
        waitFor(() -> messages("200") == 1);
        gui("signout", "");
        waitFor(() -> text(dialpad, R.id.display_status).equals(dialpad.getString(R.string.unregistered)));
        // Signing out publishes presence 0 and leaves the dialpad showing unregistered.
        peer.expect("PRESENCE\t" + USER + "\t0");
        assertFalse(SIPProvider.registered);
    }

    /**
     * Builds the splash, which asks for the service, then creates the service from that start
     * intent and returns the operator-code dialog once it shows.
     */
    private AlertDialog startWithoutOperatorCode() throws Exception {
        app = new AppHarness();
        app.splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        prefs().edit().putString("op_code", "7").commit();
        app.service = Robolectric.buildService(DialerService.class, shadowOf(app.app).getNextStartedService()).create();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ITelMobileDialerGUI dialpad() {
        return Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
    }

    private SharedPreferences prefs() {
        return app.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.app.getSystemService(Context.ALARM_SERVICE));
    }

    private int messages(String number) {
        // Counts the messages stored for a number; the cursor is closed by count.
        return count(CallHistoryManager.getInstance(app.app).getMessages(number, null, 9));
    }

    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        // Closed after counting so a test that polls repeatedly does not leave cursors open.
        cursor.close();
        return n;
    }

    private void gui(String key, String value) {
        // Sends one command to the service, as the GUI screens do, on the dialer GUI action.
        LocalBroadcastManager.getInstance(app.app)
                .sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(android.app.Activity screen) {
        // Reads the resource id of the registration indicator's background, the active or inactive
        // drawable.
        return shadowOf(screen.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId();
    }
}
