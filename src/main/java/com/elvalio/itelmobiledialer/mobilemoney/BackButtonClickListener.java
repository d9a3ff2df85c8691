/*
 * Pops the top back-stack entry, removing the confirmation page. The activity's back-stack
 * listener then shows the form again once the stack is empty.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * Back on the confirmation page: returns to the request form.
 */
final class BackButtonClickListener implements View.OnClickListener {
    final MoneyTransferConfirmationFragment fragment;

    BackButtonClickListener(final MoneyTransferConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.getFragmentManager().popBackStack();
    }
}
