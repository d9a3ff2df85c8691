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
        if (msg.what == 1) {
            if (MoneyTransferActivity.transactionPending)
                transfer.closed();
            else
                activity.handler.post(new PrimaryConnectionToast(this));
            MoneyTransferSession.progressDialog.dismiss();
            return true;
        }
        String[] f = (String[]) msg.obj;
        switch (f[0]) {
        case "ACCOUNT":
            MoneyTransferActivity.connection.account.currency = f[1];
            return true;
        case "COUNTRIES":
            activity.countries.clear();
            for (int i = 1; i + 1 < f.length; i += 2)
                activity.countries.add(new LookupEntry(f[i], f[i + 1]));
            activity.countryAdapter.notifyDataSetChanged();
            activity.findViewById(R.id.money_quote).setEnabled(true);
            break;
        case "QUOTE":
            MoneyTransferActivity.transferQuote = new MoneyTransferActivity.TransferQuote(f[1], f[2], f[3]);
            activity.showConfirmation();
            break;
        case "RESULT":
            transfer.result(f[1]);
            return true;
        default:
            MoneyTransferActivity.showAlert(activity, f[1]);
        }
        MoneyTransferSession.progressDialog.dismiss();
        return true;
    }
}
