/*
 * Runnable that shows a short connection-closed toast using the activity held by its
 * TransferCallbackHost; it changes no connection state.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

final class SecondaryConnectionToast implements Runnable {
    final TransferCallbackHost callbackHost;
    SecondaryConnectionToast(final TransferCallbackHost callbackHost) {
        this.callbackHost = callbackHost;
    }


    @Override
    public final void run() {
        Toast.makeText(callbackHost.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
