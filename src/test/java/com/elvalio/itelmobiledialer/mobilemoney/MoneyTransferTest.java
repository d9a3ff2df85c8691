/*
 * Checks the money transfer screen from quote request through confirmation costs, password dialog
 * and the server's result. The first test talks to the harness stub. The second stands up its own
 * loopback server so it can withhold answers, send late ones and drop the connection.
 * MoneyTransferActivity keeps transactionPending, transferQuote and connection as statics that the
 * tests poll. quote fills and sends the form, and password presses confirm and answers the
 * password dialog, so a quote must be shown before password is used.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static com.elvalio.itelmobiledialer.AppHarness.PASSWORD;
import static com.elvalio.itelmobiledialer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/** A money transfer from the request to the server's result, and its refusal paths. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTransferTest {
    private AppHarness app;
    private MoneyTransferActivity screen;

    @After
    public void stop() throws Exception {
        app.close();
    }

    @Test
    public void quoteConfirmAndPasswordSendTheTransfer() throws Exception {
        app = new AppHarness();
        open();
        // The quote button becomes enabled once the country list has arrived.
        waitFor(() -> screen.findViewById(R.id.money_quote).isEnabled());
        quote(1, "0722000000", "100", "0722111111");
        waitFor(() -> screen.findViewById(R.id.money_form).getVisibility() == View.GONE);
        // The total is amount + fee + SMS cost: 100 + 2.50 + 0.05 = 102.55.
        assertEquals("Kenya 102.55 0.05 0722111111 Amount (USD)", text(R.id.country_name) + " " + text(R.id.total_cost)
                + " " + text(R.id.sms_cost) + " " + text(R.id.notification_number) + " " + text(R.id.amount_label));
        assertEquals("Send 100.00 USD to 0722000000 in Kenya (Bank account, Deposit), fee 2.50 USD?",
                text(R.id.money_transfer_confirmation_message_holder));
        password(PASSWORD);
        waitFor(() -> !MoneyTransferActivity.transactionPending);
        assertEquals("Transfer 1 done: 100.00 USD to 0722000000 in Kenya, total 102.55 USD, SMS notice to 0722111111",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After the result the form is shown again, ready for another transfer.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.money_form).getVisibility());
    }

    @Test
    public void wrongPasswordNoAnswerIn60sLateResultAndLostConnection() throws Exception {
        app = new AppHarness();
        // Port 0 picks a free port, and the socket is bound to loopback only, with a backlog of 5.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // a server that never answers a transfer: the stub always does
            app.stub.flags().put("money_port", "" + server.getLocalPort());
            open();
            // Blocks until the screen connects.
            Socket client = server.accept();
            // A 10 s read timeout makes the test fail rather than hang if the app sends nothing.
            client.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            // The app's first line is read unchecked and answered with a single country, Ghana
            // with code 233.
            in.readLine();
            out.println("COUNTRIES\t233\tGhana");
            waitFor(() -> screen.findViewById(R.id.money_quote).isEnabled());
            for (int round = 0; round < 3; round++) {
                quote(0, "024", "5", "");
                // The quote request starts with the country code: "QUOTE\t233\t" is 10 characters.
                assertEquals("QUOTE\t233\t", in.readLine().substring(0, 10));
                out.println("QUOTE\t5.10\t0.00\tok");
                waitFor(() -> screen.findViewById(R.id.money_form).getVisibility() == View.GONE);
                // With no notice number, the SMS cost and number rows stay hidden.
                assertEquals(View.GONE, screen.findViewById(R.id.sms_cost_holder).getVisibility());
                assertEquals(View.GONE, screen.findViewById(R.id.notification_number_holder).getVisibility());
                // Round 2 stops at the confirmation, so the lost-connection check below has a
                // quote to confirm.
                if (round == 2)
                    break;
                // On a wrong password the dialog shows the error; the right one then sends
                // TRANSFER.
                Dialog dialog = password("wrong");
                assertEquals("Password is not correct", ((TextView) dialog.findViewById(R.id.error_message_holder)).getText());
                password(PASSWORD);
                assertEquals("TRANSFER", in.readLine().split("\t")[0]);
                if (round == 0) {
                    // this one's result comes; the next one is still pending when this one's 60 s run out
                    out.println("RESULT\tdone");
                    waitFor(() -> !MoneyTransferActivity.transactionPending);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
                    continue;
                }
                // Sixty seconds without a result end the wait. The processing message shows, the
                // quote is dropped and the form returns.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
                assertEquals("Your transaction is processing; check its status later",
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                assertNull(MoneyTransferActivity.transferQuote);
                waitFor(() -> screen.findViewById(R.id.money_form).getVisibility() == View.VISIBLE);
                // the server answers after the timeout: its result is still shown
                out.println("RESULT\tlate");
                waitFor(() -> "late".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            }
            client.close();
            // The closed socket is seen as a lost connection, and a confirm is then refused with a
            // message.
            waitFor(() -> !MoneyTransferActivity.connection.isConnected());
            screen.findViewById(R.id.confirm_button).performClick();
            assertEquals("Not connected to the server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    private void open() throws Exception {
        app.startRegistered();
        screen = Robolectric.buildActivity(MoneyTransferActivity.class).setup().get();
    }

    private void quote(int country, String number, String amount, String notify) {
        ((Spinner) screen.findViewById(R.id.money_country)).setSelection(country);
        ((TextView) screen.findViewById(R.id.money_number)).setText(number);
        ((TextView) screen.findViewById(R.id.money_amount)).setText(amount);
        ((TextView) screen.findViewById(R.id.money_notification_number)).setText(notify);
        screen.findViewById(R.id.money_quote).performClick();
    }

    private Dialog password(String password) {
        screen.findViewById(R.id.confirm_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.confirmation_password)).setText(password);
        dialog.findViewById(R.id.ok_button).performClick();
        // Returned so the caller can read the dialog's error line.
        return dialog;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
