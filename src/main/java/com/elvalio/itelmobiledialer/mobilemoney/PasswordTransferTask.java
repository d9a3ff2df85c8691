/*
 * Runs the TRANSFER send on a background thread, because the socket write can block. Nothing is
 * returned here: the outcome arrives later as a RESULT line, or as the connection's end.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.Arrays;

/**
 * Sends the confirmed transfer with the user's name and password; the result comes as the answer line.
 */
final class PasswordTransferTask extends AsyncTask<Void, Void, Void> {
    final MoneyTransferConfirmationFragment fragment;
    final SharedPreferences prefs;

    PasswordTransferTask(final MoneyTransferConfirmationFragment fragment) {
        this.fragment = fragment;
        prefs = fragment.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @Override
    protected final Void doInBackground(Void... params) {
        // copyOf pads the six request fields to eight, leaving slots 6 and 7 for the credentials.
        String[] data = Arrays.copyOf(MoneyTransferActivity.transferRequest.fields(), 8);
        // Missing preferences give empty strings, which are sent as empty fields.
        data[6] = prefs.getString("username", "");
        data[7] = prefs.getString("password", "");
        TransferRequestSender.send(MoneyTransferActivity.connection.getSocket(), "TRANSFER", data);
        return null;
    }
}
