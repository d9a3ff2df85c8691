/*
 * Sends the pending money transfer request in the background, connecting first if needed.
 * onPreExecute replaces any visible progress dialog with a new cancelable one. doInBackground then
 * sends MoneyTransferSession.pendingRequest and its data over the shared socket. If the connection
 * still cannot be made, it dismisses that dialog and posts ConnectionAlertRunnable to the
 * activity's handler instead.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.star_net.star_gold.R;

final class MoneyTransferLoadTask extends AsyncTask {
    MoneyTransferLoadTask(final MoneyTransferActivity activity) {
        this.activity = activity;
    }

    final MoneyTransferActivity activity;

    @Override
    protected final Object doInBackground(final Object[] params) {
        if (!MoneyTransferActivity.connection.isConnected()) {
            MoneyTransferActivity.connection.connect();
        }

        // Checked again because connect() may have failed; a failed attempt falls through to the
        // alert branch.
        if (MoneyTransferActivity.connection.isConnected()) {
            TransferRequestSender.send(MoneyTransferActivity.connection.getSocket(), MoneyTransferSession.pendingRequest, MoneyTransferSession.pendingRequestData);
        } else {
            MoneyTransferSession.progressDialog.dismiss();
            activity.handler.post(new ConnectionAlertRunnable(this));
        }

        return null;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        if ((MoneyTransferSession.progressDialog != null) && (MoneyTransferSession.progressDialog.isShowing())) {
            MoneyTransferSession.progressDialog.dismiss();
        }
        MoneyTransferSession.progressDialog  = ProgressDialog.show(activity, activity.getString(R.string.getting_data), activity.getString(R.string.please_wait));
        MoneyTransferSession.progressDialog .setCancelable(true);
    }
}
