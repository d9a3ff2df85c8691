/*
 * Handles the confirm button on the money transfer confirmation page. When the shared connection
 * is up, it opens the fragment's password dialog in a fresh state; otherwise it shows a blocking
 * not-connected alert.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.view.View;

import com.elvalio.mobiledialer.star_net.star_gold.R;

final class ConfirmButtonClickListener implements View.OnClickListener {

    final MoneyTransferConfirmationFragment fragment;

    ConfirmButtonClickListener(final MoneyTransferConfirmationFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onClick(View v) {
        if (MoneyTransferActivity.connection.isConnected()) {
            fragment.passwordDialog.show();
            // Input, error text and background are reset after showing, so a reopened dialog drops
            // the red error state left by a wrong earlier attempt.
            fragment.passwordInput.setText("");
            fragment.errorMessageView.setText("");
            fragment.passwordInput.setBackgroundResource(R.drawable.edit_text_background);
        } else {
            fragment.alertBuilder = new AlertDialog.Builder(fragment.getActivity())
                    .setMessage(fragment.getString(R.string.not_connected_to_server))
                    .setPositiveButton(android.R.string.yes, new AlertOkListener(fragment, true));
            // Not cancelable, so the alert closes only through its button, whose AlertOkListener
            // is given true.
            fragment.alertBuilder.setCancelable(false);
            fragment.alertBuilder.show();
        }
    }

}
