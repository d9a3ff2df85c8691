/*
 * The money-transfer form screen. onCreate reuses a process-wide Connection, points its handler at
 * this activity and loads the country list. requestQuote builds a TransferRequest and loads a
 * QUOTE. When the handler receives the QUOTE answer it stores transferQuote and calls
 * showConfirmation, and the back-stack listener hides the form while that page is up. The static
 * fields carry the request, the quote and the pending flag to the other classes of the package.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Money transfer: fills a request, gets its quote from the money-transfer server and confirms it.
 */
public class MoneyTransferActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {
    /** The TCP line connection to the server; answers go to its handler, one message per line. */
    static final class Connection implements Runnable {
        /** The user's account at the server. */
        static final class Account {
            /**
             * Stays empty until an ACCOUNT answer sets it.
             */
            String currency = "";
        }

        final Account account = new Account();
        /**
         * Reassigned by each onCreate, so answers reach the current activity.
         */
        Handler handler;
        private Socket socket;

        boolean isConnected() {
            // False before connect, and after a connect that failed.
            return socket != null && !socket.isClosed();
        }

        void connect() {
            try {
                // Host from the SIP switch address, port from the STUN info. The reader thread
                // starts only once the socket is open.
                socket = new Socket(SIPProvider.getInstance().switchAddress.getAddress(), SIPProvider.getStunInfo().moneyTransferServerPort);
                new Thread(this).start();
            } catch (IOException e) {
                // A failed connect leaves socket null, so isConnected reports false.
                socket = null;
            }
        }

        Socket getSocket() {
            return socket;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                socket = null;
            }
        }

        public void run() {
            try {
                // Reads the server's answers as UTF-8 lines until the stream ends or the socket
                // fails.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null;) {
                    // The -1 limit keeps trailing empty fields, so "RESULT\t" splits into "RESULT"
                    // and "" rather than into "RESULT" alone.
                    String[] fields = line.split("\t", -1);
                    // Field 0, the answer type, stays raw. The other fields are URL-decoded, so
                    // "Nairobi%20West" or "Nairobi+West" becomes "Nairobi West".
                    for (int i = 1; i < fields.length; i++)
                        fields[i] = URLDecoder.decode(fields[i], "UTF-8");
                    // Message 0 carries one line's fields to the handler's thread.
                    handler.obtainMessage(0, fields).sendToTarget();
                }
            } catch (IOException e) {
                // closed: reported below like the end of the stream
            }
            // Whether the stream ended or reading failed, the socket is closed and message 1 is
            // always sent once.
            close();
            handler.sendEmptyMessage(1);
        }
    }

    /** What the user asks to send. */
    static final class TransferRequest {
        /**
         * The constructor and fields() use this order, which is the field order sent on the wire.
         */
        final String countryCode, accountType, transactionType, transactionNumber, amount, notificationNumber;

        /**
         * Takes the six fields by position; fewer than six throw ArrayIndexOutOfBoundsException.
         */
        TransferRequest(String... fields) {
            countryCode = fields[0];
            accountType = fields[1];
            transactionType = fields[2];
            transactionNumber = fields[3];
            amount = fields[4];
            notificationNumber = fields[5];
        }

        /**
         * Returns a new array on each call, so PasswordTransferTask can extend its copy.
         */
        String[] fields() {
            return new String[] { countryCode, accountType, transactionType, transactionNumber, amount, notificationNumber };
        }
    }

    /** The server's quote for the request. */
    static final class TransferQuote {
        final String totalCost, smsCost, confirmationMessage;

        TransferQuote(String totalCost, String smsCost, String confirmationMessage) {
            this.totalCost = totalCost;
            this.smsCost = smsCost;
            this.confirmationMessage = confirmationMessage;
        }
    }

    /**
     * Static, so these survive activity recreation and are shared with the package's other
     * classes.
     */
    static Connection connection;
    static TransferRequest transferRequest;
    static TransferQuote transferQuote;
    /**
     * Cleared by TransferCallbackHost; when the connection ends, ConnectionCallbackHost reads it
     * to choose between closing the transfer and showing a toast.
     */
    static boolean transactionPending;
    final ArrayList<LookupEntry> countries = new ArrayList<LookupEntry>();
    /**
     * Handler(Callback) binds to the looper of the constructing thread, the main thread here, so
     * the callback can touch views.
     */
    final Handler handler = new Handler(new ConnectionCallbackHost(this));
    ArrayAdapter<LookupEntry> countryAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_transfer);
        // The adapter wraps the countries list itself, so clearing and refilling the list and then
        // calling notifyDataSetChanged updates the spinner.
        countryAdapter = new ArrayAdapter<LookupEntry>(this, android.R.layout.simple_spinner_item, countries);
        ((Spinner) findViewById(R.id.money_country)).setAdapter(countryAdapter);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Created once per process and kept across activities.
        if (connection == null)
            connection = new Connection();
        connection.handler = handler;
        load("COUNTRIES");
    }

    /** Sends request with data through MoneyTransferLoadTask. */
    void load(String request, String... data) {
        // The request goes into static fields for MoneyTransferLoadTask to pick up. A second load
        // before the task reads them overwrites the first.
        MoneyTransferSession.pendingRequest = request;
        MoneyTransferSession.pendingRequestData = data;
        new MoneyTransferLoadTask(this).execute();
    }

    /** The quote button (android:onClick) asks the server to price the filled request. */
    public void requestQuote(View v) {
        // Expects the country spinner to hold LookupEntry items, which the COUNTRIES answer
        // supplies before the quote button is enabled.
        transferRequest = new TransferRequest(((LookupEntry) selected(R.id.money_country)).getCode(),
                selected(R.id.money_account_type).toString(), selected(R.id.money_transaction_type).toString(),
                text(R.id.money_number), text(R.id.money_amount), text(R.id.money_notification_number));
        load("QUOTE", transferRequest.fields());
    }

    private Object selected(int id) {
        return ((Spinner) findViewById(id)).getSelectedItem();
    }

    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }

    /** Shows the confirmation page over the form. */
    void showConfirmation() {
        // add, not replace, keeps the form underneath. addToBackStack lets back or popBackStack
        // remove the page.
        getSupportFragmentManager().beginTransaction().add(R.id.money_confirmation, new MoneyTransferConfirmationFragment())
                .addToBackStack(null).commit();
    }

    /** The form shows only while no confirmation page is on the back stack. */
    public void onBackStackChanged() {
        // With one entry on the back stack the form is GONE; with zero it is VISIBLE.
        findViewById(R.id.money_form).setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
    }

    static void showAlert(MoneyTransferActivity activity, String message) {
        // The null listener means OK only closes the alert.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
