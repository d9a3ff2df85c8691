package com.elvalio.itelmobiledialer.mobilemoney;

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
        MoneyTransferConfirmationFragment.progressDialog.dismiss();
        MoneyTransferActivity.transactionPending = false;
        MoneyTransferSession.getInstance(activity).reset();
    }
}
