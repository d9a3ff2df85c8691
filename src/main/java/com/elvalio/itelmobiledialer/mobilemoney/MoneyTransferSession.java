/*
 * Holds the progress dialog and the request waiting to be sent in static fields, and one instance
 * bound to an activity. reset() clears the request and the quote and pops that activity's back
 * stack, which brings the form back.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

/**
 * The request in progress on the money-transfer screen.
 */
final class MoneyTransferSession {
    private static MoneyTransferSession instance;
    static ProgressDialog progressDialog;
    /** The request MoneyTransferLoadTask sends next, and its fields. */
    static String pendingRequest;
    static String[] pendingRequestData;
    final FragmentActivity activity;

    private MoneyTransferSession(final FragmentActivity activity) {
        this.activity = activity;
    }

    static MoneyTransferSession getInstance(FragmentActivity activity) {
        // A new instance is made whenever the activity differs, so reset acts on the current
        // screen and never on a previous one.
        if (instance == null || instance.activity != activity)
            instance = new MoneyTransferSession(activity);
        return instance;
    }

    /** Drops the request and quote and goes back to the form. */
    void reset() {
        pendingRequest = null;
        pendingRequestData = null;
        MoneyTransferActivity.transferQuote = null;
        activity.getSupportFragmentManager().popBackStack();
    }
}
