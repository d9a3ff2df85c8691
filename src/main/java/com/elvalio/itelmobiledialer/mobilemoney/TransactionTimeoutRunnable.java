/*
 * Fires 60 seconds after a correct password, through the fragment's handler. If the shared
 * processing dialog is still showing, it closes it and tells the user the transaction is still
 * processing and to check its status later. It then clears the pending flag and resets the
 * MoneyTransferSession. If the dialog is null or already dismissed, it does nothing.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;

import com.elvalio.mobiledialer.star_net.star_gold.R;

final class TransactionTimeoutRunnable implements Runnable {

    final PasswordOkClickListener passwordListener;

    TransactionTimeoutRunnable(final PasswordOkClickListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    @Override
    public final void run() {
        if ((MoneyTransferConfirmationFragment.progressDialog != null) && (MoneyTransferConfirmationFragment.progressDialog.isShowing())) {
            MoneyTransferConfirmationFragment.progressDialog.dismiss();
            passwordListener.fragment.alertBuilder = new AlertDialog.Builder(passwordListener.fragment.getActivity())
                    .setMessage(passwordListener.fragment.getString(R.string.your_transaction_is_processing_check_status_later))
                    .setPositiveButton(android.R.string.yes, new AlertOkListener(passwordListener.fragment, false));
            passwordListener.fragment.alertBuilder.setCancelable(false);
            passwordListener.fragment.alertBuilder.show();

            MoneyTransferActivity.transactionPending = false;
            MoneyTransferSession.getInstance(passwordListener.fragment.getActivity()).reset();
        }
    }

}
