/*
 * Runs on the thread that created the activity's handler and receives Connection's messages.
 * Message 1 means the connection ended: a pending transfer is closed through TransferCallbackHost,
 * and otherwise a toast is posted. Every other message carries a decoded line whose first field
 * names the answer. ACCOUNT and RESULT return early, so the progress dialog is dismissed only
 * after the other answers and after message 1.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.Handler;
import android.os.Message;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Takes the server's answer lines (and the connection's end) on the screen's thread.
 */
final class ConnectionCallbackHost implements Handler.Callback {
    final MoneyTransferActivity activity;
    final TransferCallbackHost transfer;

    ConnectionCallbackHost(final MoneyTransferActivity activity) {
        this.activity = activity;
        transfer = new TransferCallbackHost(activity);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Message 1 is what Connection.run sends after its read loop ends.
        if (msg.what == 1) {
            if (MoneyTransferActivity.transactionPending)
                transfer.closed();
            else
                activity.handler.post(new PrimaryConnectionToast(this));
            MoneyTransferSession.progressDialog.dismiss();
            return true;
        }
        String[] fields = (String[]) msg.obj;
        switch (fields[0]) {
        case "ACCOUNT":
            MoneyTransferActivity.connection.account.currency = fields[1];
            // Returns without dismissing the progress dialog.
            return true;
        case "COUNTRIES":
            activity.countries.clear();
            // Fields after the first are read as code/name pairs: "COUNTRIES", "KE", "Kenya" gives
            // one entry. A trailing unpaired field is skipped by the i + 1 test.
            for (int i = 1; i + 1 < fields.length; i += 2)
                activity.countries.add(new LookupEntry(fields[i], fields[i + 1]));
            activity.countryAdapter.notifyDataSetChanged();
            // The quote button is enabled only once a country list has arrived.
            activity.findViewById(R.id.money_quote).setEnabled(true);
            break;
        case "QUOTE":
            MoneyTransferActivity.transferQuote = new MoneyTransferActivity.TransferQuote(fields[1], fields[2], fields[3]);
            activity.showConfirmation();
            break;
        case "RESULT":
            // The result path dismisses the confirmation fragment's own progress dialog rather
            // than the session one.
            transfer.result(fields[1]);
            return true;
        default:
            MoneyTransferActivity.showAlert(activity, fields[1]);
        }
        MoneyTransferSession.progressDialog.dismiss();
        return true;
    }
}
