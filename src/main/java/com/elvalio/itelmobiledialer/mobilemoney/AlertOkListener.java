/*
 * OK on an alert built with close set finishes the fragment's activity. With close clear, the
 * alert only closes.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

/**
 * OK on a money-transfer alert; closes the screen when asked to (nothing more can be done there).
 */
final class AlertOkListener implements DialogInterface.OnClickListener {
    final MoneyTransferConfirmationFragment fragment;
    final boolean close;

    AlertOkListener(final MoneyTransferConfirmationFragment fragment, final boolean close) {
        this.fragment = fragment;
        this.close = close;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (close)
            fragment.getActivity().finish();
    }
}
