/*
 * Robolectric tests of start-up and of an early exit. The first test boots the splash and the
 * service against the stub, follows the splash to RootActivity, visits each tab, and waits until
 * the dialpad shows a registered status and a balance, printing what each screen shows. The second
 * test points the app at a UDP socket that never answers, so registration never completes. It then
 * sends the service its stop extra and checks that the splash finishes without opening another
 * screen. Each test builds its own harness, and stop closes it afterwards.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, as the launcher does it: the README's start command runs this class and prints each screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppHarness app;

    @After
    public void stop() throws Exception {
        // Runs after each test; app is assigned inside the test itself.
        app.close();
    }

    @Test
    public void splashStartsServiceThenMainScreenShowsRegistration() throws Exception {
        app = new AppHarness();
        // Robolectric runs no tab child activities, so the dialpad tab is built beside the main screen.
        ITelMobileDialerGUI dialpad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        app.start();
        System.out.println("Splash: layout " + app.splash.getResources().getResourceEntryName(R.layout.splash)
                + ", DialerService running: " + DialerService.isRunning);
        // The service was built from the intent the splash actually started, so this checks that
        // the splash asked for DialerService.
        assertEquals(DialerService.class, app.service.get().getClass());
        // Waits for the splash to start the main screen, then builds it.
        RootActivity root = app.next(RootActivity.class);
        // The splash finishes itself once it has launched the main screen.
        assertTrue(app.splash.isFinishing());
        TabHost tabs = root.getTabHost();
        StringBuilder shown = new StringBuilder();
        // Each tag is selected and read back; the loop leaves the dialpad tab current.
        for (String tag : new String[] { "phonebook", "ims", "more", "dialpad" }) {
            tabs.setCurrentTabByTag(tag);
            assertEquals(tag, tabs.getCurrentTabTag());
            shown.append(' ').append(tag);
        }
        System.out.println("Main screen: tabs" + shown);
        // The harness cleared dialpadBalance, so a non-empty balance text shows that fresh data
        // reached the dialpad.
        AppHarness.waitFor(() -> text(dialpad, R.id.balance).length() > 0);
        System.out.println("Dialpad: " + text(dialpad, R.id.display_status) + ", " + text(dialpad, R.id.balance));
        // The status line must read the registered string of the app's own resources.
        assertEquals(root.getString(R.string.registered), text(dialpad, R.id.display_status));
    }

    @Test
    public void exitFromTheServiceClosesTheSplash() throws Exception {
        app = new AppHarness();
        // a switch that never answers keeps the splash up
        try (java.net.DatagramSocket mute = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            // Overrides the stub's port that the harness stored, before start reads the settings.
            app.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("switch_port", "" + mute.getLocalPort()).commit();
            app.start();
            // Waits until the service has set its sipProvider field, so the stop extra reaches a
            // running provider.
            AppHarness.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(app.service.get(), "sipProvider") != null);
            // withIntent swaps the controller's intent, and start id 2 follows the first command's
            // 1.
            app.service.withIntent(new android.content.Intent().putExtra("stop_registration_and_unpublish", "")).startCommand(0, 2);
            AppHarness.waitFor(() -> app.splash.isFinishing());
        }
        // The exit closed the splash without starting any other screen.
        assertEquals(null, org.robolectric.Shadows.shadowOf(app.app).getNextStartedActivity());
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
