/*
 * Sends SMS through the switch's SMS server, starting from the same command the contact details
 * screen broadcasts. The command opens NewSMSActivity, and its status line reports each send as
 * success or failure. The refusals are checked with the SMS port set to 0, after sign-out, and on
 * a compose screen opened directly, which still checks registration when sending.
 */
package com.elvalio.itelmobiledialer.sms;

import static com.elvalio.itelmobiledialer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An SMS from a contact's details through the switch's SMS server, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private static final String TO = "8801711111111";
    private AppHarness app;

    @After
    public void stop() throws Exception {
        app.close();
    }

    @Test
    public void contactsSmsGoesThroughTheSmsServer() throws Exception {
        app = new AppHarness();
        app.startRegistered();
        // The startsms command opens the compose screen with the number already filled in.
        command("startsms", TO);
        NewSMSActivity sms = app.next(NewSMSActivity.class);
        assertEquals(TO, text(sms, R.id.sms_to));
        ((TextView) sms.findViewById(R.id.sms_text)).setText("hello");
        // send takes the clicked View, which this path does not use, so null stands in for it.
        sms.send(null);
        waitFor(() -> text(sms, R.id.sms_status).length() > 0);
        // A five-letter message fits one part, hence "1 parts".
        assertEquals("SMS sent to " + TO + " (1 parts)", text(sms, R.id.sms_status));
        ((TextView) sms.findViewById(R.id.sms_to)).setText("12ab");
        sms.send(null);
        waitFor(() -> text(sms, R.id.sms_status).startsWith("SMS to"));
        assertEquals("SMS to 12ab failed: invalid number", text(sms, R.id.sms_status));
    }

    @Test
    public void noSmsServerOrNotRegisteredIsRefused() throws Exception {
        app = new AppHarness();
        // An SMS port of 0 makes SMS unavailable, so the command only shows a toast.
        app.stub.flags().put("sms_port", "0");
        app.startRegistered();
        command("startsms", TO);
        assertEquals("SMS is not available", ShadowToast.getTextOfLatestToast());
        command("signout", "");
        waitFor(() -> !SIPProvider.registered);
        command("startsms", TO);
        assertEquals("Dialer not registered", ShadowToast.getTextOfLatestToast());
        // Opening the compose screen directly skips the command's check, but sending still refuses
        // while unregistered.
        NewSMSActivity sms = Robolectric.buildActivity(NewSMSActivity.class, new Intent().putExtra("to1", TO)).setup().get();
        sms.send(null);
        assertEquals("Dialer not registered", text(sms, R.id.sms_status));
    }

    /** Sends a command to the service as the contact details screen does. */
    private void command(String key, String value) {
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
        // Runs the receiver on the main looper, so its toast or started activity exists before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
