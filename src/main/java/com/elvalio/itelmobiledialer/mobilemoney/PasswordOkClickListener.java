/*
 * Checks the password typed into the confirmation dialog and starts the transfer. A correct
 * password closes the dialog, shows the shared processing dialog, marks a transaction pending,
 * arms a 60 second TransactionTimeoutRunnable and runs PasswordTransferTask. A wrong password
 * leaves the dialog open with an error. When the connection is down, it swaps the dialog for a
 * blocking not-connected alert.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.elvalio.mobiledialer.star_net.star_gold.R;

final class PasswordOkClickListener implements View.OnClickListener {

    PasswordOkClickListener(final MoneyTransferConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    final MoneyTransferConfirmationFragment fragment;

    @Override
    public final void onClick(final View v) {
        if (MoneyTransferActivity.connection.isConnected()) {
            // Compared with the "password" entry stored in the private MobileDialer preferences.
            if (this.fragment.passwordInput.getText().toString()
                    .equals(this.fragment.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", ""))) {
                this.fragment.passwordDialog.dismiss();
                MoneyTransferConfirmationFragment.progressDialog = ProgressDialog.show(this.fragment.getActivity(), "", "", true);
                MoneyTransferConfirmationFragment.progressDialog.setMessage(this.fragment.getString(R.string.your_transaction_is_processing));
                MoneyTransferActivity.transactionPending = true;
                // 60000 ms is 60 seconds; when it fires, the timeout acts only if the processing
                // dialog is still showing.
                this.fragment.handler.postDelayed(new TransactionTimeoutRunnable(this), 60000L);
                new PasswordTransferTask(fragment).execute(new Void[0]);

            } else {
                // The password dialog stays open so the user can retry.
                this.fragment.errorMessageView.setText(R.string.password_is_not_correct);
                this.fragment.passwordInput.setBackgroundResource(R.drawable.edit_text_background_error);
            }
        } else {
            this.fragment.passwordDialog.dismiss();
            this.fragment.alertBuilder = new AlertDialog.Builder(this.fragment.getActivity())
                    .setMessage(this.fragment.getString(R.string.not_connected_to_server))
                    .setPositiveButton(android.R.string.yes, new AlertOkListener(this.fragment, true));
            this.fragment.alertBuilder.setCancelable(false);
            this.fragment.alertBuilder.show();
        }

    }
}
