/*
 * Both ways of ending a transfer run finish() first. result() then shows the server's text as an
 * alert, and closed() posts a toast.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Ends a pending transfer: with the server's result, or when the connection closes.
 */
final class TransferCallbackHost {
    final MoneyTransferActivity activity;

    TransferCallbackHost(final MoneyTransferActivity activity) {
        this.activity = activity;
    }

    void result(String text) {
        finish();
        MoneyTransferActivity.showAlert(activity, text);
    }

    void closed() {
        finish();
        activity.handler.post(new SecondaryConnectionToast(this));
    }

    private void finish() {
        // the transfer's 60 s timer (TransactionTimeoutRunnable) ends with it, unless it has run and closed the page
        MoneyTransferConfirmationFragment confirmation = (MoneyTransferConfirmationFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.money_confirmation);
        if (confirmation != null) {
            // Removing all of the handler's callbacks and messages cancels the transfer's timer.
            confirmation.handler.removeCallbacksAndMessages(null);
        }
        MoneyTransferConfirmationFragment.progressDialog.dismiss();
        MoneyTransferActivity.transactionPending = false;
        // reset() pops the back stack, so the form returns.
        MoneyTransferSession.getInstance(activity).reset();
    }
}
