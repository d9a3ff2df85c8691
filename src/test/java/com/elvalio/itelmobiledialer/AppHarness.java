/*
 * Boots the app under Robolectric against a StubSwitch on loopback. The constructor clears static
 * state left by earlier tests, starts the stub, adds the default user and writes the stub's
 * address into the app's stored switch settings. start then builds the splash and the service it
 * asked for, and next builds later screens from the intents the app recorded. waitFor drives the
 * main looper while polling. close must run after each test so the service, the call history store
 * and the stub are gone before the next harness starts.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.dialer.SplashScreen;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import stubswitch.StubSwitch;

/** Starts the app as its launcher does, with its settings pointing at the stub switch on loopback. */
public final class AppHarness {
    /** The login that SplashScreen seeds. */
    public static final String USER = "8800000000000", PASSWORD = "YOUR_PASSWORD";
    public final StubSwitch stub;
    /**
     * Robolectric's application for the running test, whose preferences and started intents the
     * harness reads.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public SplashScreen splash;
    public ServiceController<DialerService> service;
    /** The controller of the activity that next() built last. */
    public ActivityController<? extends Activity> built;

    public AppHarness() throws Exception {
        // screens of earlier tests are never destroyed: drop their receivers and the open chat
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // and the store that a loader of theirs may have opened again after their close()
        ReflectionHelpers.setStaticField(CallHistoryManager.class, "instance", null);
        SendMessageActivity.isVisibleToUser = false;
        DialerService.dialpadStatus = DialerService.dialpadBalance = "";
        // The port is read back from the stub afterwards, so the preferences carry whatever port
        // it is bound to.
        stub = new StubSwitch(0).start();
        stub.addUser(USER, PASSWORD);
        // commit writes synchronously, so the splash built in start already reads the stub's
        // address.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("switch_ip", "127.0.0.1")
                .putString("switch_port", String.valueOf(stub.port())).commit();
    }

    /** Builds the splash and the service that it starts. */
    public SplashScreen start() {
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Robolectric only records the service the splash asks for. Here the service is built from
        // that same intent, created, and given its first start command with start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        // Kept so close can destroy the service and tests can reach it through get().
        service = Robolectric.buildService(DialerService.class, started).create().startCommand(0, 1);
        return splash;
    }

    /** Starts the app and waits until the switch has registered it. */
    public SplashScreen startRegistered() throws Exception {
        start();
        // The registered flag is static in SIPProvider and is polled while the main looper runs.
        waitFor(() -> SIPProvider.registered);
        return splash;
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms, each round first running posted main-thread work so that UI-driven
        // conditions can become true.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        // Throws an AssertionError, ending the test.
        fail("condition not reached");
    }

    /** Builds the next activity that the app started, of the given class. */
    public <T extends Activity> T next(Class<T> type) throws Exception {
        // A one-element array lets the lambda hand out the matched intent, since captured locals
        // must be effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Started intents of other classes are taken off the queue and dropped here, so a
            // later next for those classes will not find them.
            while (intent != null && !type.getName().equals(intent.getComponent().getClassName()))
                intent = shadowOf(app).getNextStartedActivity();
            found[0] = intent;
            return intent != null;
        });
        // setup runs create, start, post-create, resume and visible, so the screen is ready for
        // clicks.
        ActivityController<T> controller = Robolectric.buildActivity(type, found[0]).setup();
        built = controller;
        return controller.get();
    }

    /** Stops the service as the system would, then the stub. */
    public void close() throws Exception {
        // service is still null when start was never called.
        if (service != null) service.destroy();
        CallHistoryManager db = CallHistoryManager.getInstance(app);
        db.release();
        db.close(); // else the next test gets this closed store
        // Stopped after the service and the store, so the service's last requests are still sent
        // to an open stub.
        stub.close();
        // the service's cleanup thread clears the static registration flags: it must end before the next test
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("CleanupThread")));
    }
}
