/*
 * Runnable that shows a short connection-closed toast using the activity held by its
 * ConnectionCallbackHost; it changes no connection state.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.star_net.star_gold.R;

final class PrimaryConnectionToast implements Runnable {
    PrimaryConnectionToast(final ConnectionCallbackHost callbackHost) {
        this.callbackHost = callbackHost;
    }
    final ConnectionCallbackHost callbackHost;


    @Override
    public final void run() {
        Toast.makeText(callbackHost.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
