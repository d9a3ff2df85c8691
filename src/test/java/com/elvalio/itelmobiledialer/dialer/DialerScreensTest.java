/*
 * Drives the dialer's screens under Robolectric: each test starts the app through AppHarness
 * against its stub switch, then builds an activity and acts on its views. Every test sets the
 * harness field before anything else, and the field is closed after the test. Calls and opened
 * screens are read from the application's record of started activities, so drainStarted empties
 * that record before the step a test checks. Dialogs, toasts and the clipboard are read through
 * Robolectric shadows. The registration icon is checked by the drawable resource its background
 * came from.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.AppHarness.USER;
import static com.elvalio.itelmobiledialer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The dialpad, copy/paste, More page, About, Rates and Back, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DialerScreensTest {
    /**
     * The far number dialed over VoIP; the call screen must get it back unchanged as its "number"
     * extra.
     */
    private static final String FAR = "8800000000001";
    private AppHarness app;

    @After
    public void stop() throws Exception {
        // Every test assigns app as its first step, so there is always a harness to close here.
        app.close();
    }

    @Test
    public void dialpadShowsRegistrationAndCallsTypedNumberOverVoip() throws Exception {
        app = new AppHarness();
        app.startRegistered();
        waitFor(() -> DialerService.dialpadBalance.length() > 0);
        // the main screen opens its dialpad after the switch's answers
        ITelMobileDialerGUI pad = build(ITelMobileDialerGUI.class);
        // The status label and the balance are joined by a space: the pad must show registered
        // with the stub's zero balance.
        assertEquals("Registered Balance: 0.00", text(pad, R.id.display_status) + " " + text(pad, R.id.balance));
        assertEquals(R.drawable.active, image(pad));
        // Empties the started-activity record so the next read can only be the call this test
        // places.
        drainStarted();
        // With the number field empty, call must start nothing; the idle runs any work it posted
        // before the check.
        pad.call(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("an empty number places no call", shadowOf(app.app).getNextStartedActivity());
        pad.editText.setText(FAR);
        pad.call(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FAR, shadowOf(app.app).getNextStartedActivity().getStringExtra("number")); // the call screen's number
    }

    @Test
    public void callThroughFlagDialsThroughThePhone() throws Exception {
        app = new AppHarness();
        // The stub's CALLTHROUGH flag and the call-through option ids stored under "gon" and
        // "wifion" are set before the pad is built, and the pad must then dial through the phone
        // instead of VoIP.
        app.stub.flags().put("CALLTHROUGH", "1");
        app.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putInt("gon", R.id.g_on_call_through)
                .putInt("wifion", R.id.wifi_on_call_through).commit();
        ITelMobileDialerGUI pad = build(ITelMobileDialerGUI.class);
        app.startRegistered();
        drainStarted();
        pad.editText.setText("8801711111111");
        pad.call(null);
        // Advances the main looper 300 ms for delayed posts; the intent may still come later, so
        // waitFor then polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A one-element array lets the lambda store the intent it found.
        Intent[] call = new Intent[1];
        waitFor(() -> (call[0] = shadowOf(app.app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL + " tel:8801711111111", call[0].getAction() + " " + call[0].getData());
    }

    @Test
    public void copyAndPasteOnTheNumberField() throws Exception {
        app = new AppHarness();
        app.start();
        ITelMobileDialerGUI pad = build(ITelMobileDialerGUI.class);
        EditText field = pad.editText;
        field.setText("12345");
        // selections made backwards, from their end to their start
        field.setSelection(3, 1);
        // Selection 3 back to 1 covers indexes 1 and 2, so copy puts "23" on the clipboard and
        // must close the menu.
        Dialog dialog = menu(field, R.id.copy_text);
        assertEquals("23", clipboard().getPrimaryClip().getItemAt(0).getText());
        assertTrue(!dialog.isShowing());
        // Selecting 5 back to 4 covers the "5"; paste replaces it with "23", giving "1234"+"23" =
        // "123423", with the cursor after the pasted text at 4+2 = 6.
        field.setSelection(5, 4);
        menu(field, R.id.paste_text);
        assertEquals("123423 6 Text pasted", field.getText() + " " + field.getSelectionStart() + " " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyWithoutSelectionAndPasteOfEmptyClipboardChangeNothing() throws Exception {
        app = new AppHarness();
        app.start();
        ITelMobileDialerGUI pad = build(ITelMobileDialerGUI.class);
        pad.editText.setText("123");
        // With no selection, copy leaves the clipboard without a clip, and paste of that empty
        // clipboard leaves "123"; the menu closes either way.
        assertTrue(!menu(pad.editText, R.id.copy_text).isShowing());
        assertTrue(!menu(pad.editText, R.id.paste_text).isShowing());
        assertEquals("123 null", pad.editText.getText() + " " + clipboard().getPrimaryClip());
    }

    @Test
    public void morePageOpensEachScreenAndTopUpSendsTheVoucher() throws Exception {
        app = new AppHarness();
        // The user starts at 1 and voucher 7070 is worth 5, so the accepted voucher must leave 1+5
        // = 6.
        app.stub.balance(USER, 1);
        app.stub.voucher("7070", 5);
        app.startRegistered();
        MorePageActivity more = build(MorePageActivity.class);
        GridView grid = (GridView) more.findViewById(R.id.morepage_grid);
        // Grid positions 0 to 3 open these screens in order; position 4 opens the voucher dialog.
        Class<?>[] screens = { AboutActivity.class, RateActivity.class, InviteFriendsActivity.class, MoneyTransferActivity.class };
        drainStarted();
        for (int i = 0; i < screens.length; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.menu_icon).performClick();
            assertEquals(screens[i].getName(), shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
        }
        for (String code : new String[] { "", "7070" }) { // an empty code is refused
            grid.getAdapter().getView(4, null, grid).findViewById(R.id.menu_icon).performClick();
            AlertDialog voucher = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(voucher, "mAlert"), "mView")).setText(code);
            voucher.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // An empty code must toast "invalid voucher" and leave the balance as it was; 7070
            // must toast the new balance "6.00".
            waitFor(() -> (code.isEmpty() ? "invalid voucher" : "6.00").equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(6.0, app.stub.balance(USER), 0.001);
    }

    @Test
    public void aboutShowsVersionOperatorAndRegistration() throws Exception {
        app = new AppHarness();
        app.startRegistered();
        AboutActivity about = build(AboutActivity.class);
        // The info text carries the version and the stub's operator name.
        assertEquals("Version 1.0\nOperator: Stub operator", text(about, R.id.info));
        assertEquals(R.drawable.active, image(about));
    }

    @Test
    public void ratesShowTheSwitchsRateAndDurationForANumber() throws Exception {
        app = new AppHarness();
        app.stub.balance(USER, 10);
        app.startRegistered();
        RateActivity rate = build(RateActivity.class);
        ((EditText) rate.findViewById(R.id.rate_number)).setText("8801711111111");
        rate.requestRate(null);
        waitFor(() -> text(rate, R.id.info).length() > 0);
        // With a balance of 10 at 0.05/min the switch allows 10/0.05 = 200 minutes; at 0.02/min it
        // is 500.
        assertEquals("8801711111111: 0.05/min, 200 min", text(rate, R.id.info));
        ((EditText) rate.findViewById(R.id.rate_number)).setText("12025550100");
        rate.requestRate(null);
        // The info is already filled from the first query, so the wait keys on the new number's
        // prefix.
        waitFor(() -> text(rate, R.id.info).startsWith("1202"));
        assertEquals("12025550100: 0.02/min, 500 min", text(rate, R.id.info));
        assertEquals(R.drawable.active, image(rate));
    }

    @Test
    public void backOnATabMovesTheAppToTheBack() throws Exception {
        app = new AppHarness();
        app.start();
        RootActivity root = app.next(RootActivity.class);
        for (Activity tab : new Activity[] { build(ITelMobileDialerGUI.class), build(MorePageActivity.class) }) {
            // Clears the root's moved-to-back flag through reflection before each tab, so the
            // second tab cannot pass on the first tab's result.
            ReflectionHelpers.setField(shadowOf(root), "isTaskMovedToBack", false);
            // With root as its parent, back on the tab must move the task to the back and leave
            // the tab running.
            shadowOf(tab).setParent(root);
            tab.onBackPressed();
            assertTrue(shadowOf(root).isTaskMovedToBack() && !tab.isFinishing());
        }
    }

    private Dialog menu(EditText field, int button) {
        // A long click on the field opens the copy/paste dialog; its button is clicked and the
        // dialog is returned so callers can check it closed.
        field.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.app.getSystemService(ClipboardManager.class);
    }

    private void drainStarted() {
        // Runs pending main-looper work first, so the starts it posts are recorded, then pops
        // every recorded start until none is left.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app.app).getNextStartedActivity() != null);
    }

    private static <T extends Activity> T build(Class<T> type) {
        // setup creates, starts and resumes the activity before it is returned.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(Activity screen) {
        // The drawable resource id the registration icon's background was created from, for
        // example R.drawable.active when registered.
        return shadowOf(screen.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId();
    }
}
