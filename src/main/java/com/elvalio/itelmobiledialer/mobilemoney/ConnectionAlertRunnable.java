/*
 * Runnable posted from the load task's background work when connecting fails, so the
 * connection-closed alert is shown through the activity's handler rather than from that thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.star_net.star_gold.R;

final class ConnectionAlertRunnable implements Runnable {

    final MoneyTransferLoadTask task;
    ConnectionAlertRunnable(final MoneyTransferLoadTask task) {
        this.task = task  ;
    }


    @Override
    public final void run() {
        MoneyTransferActivity.showAlert(task.activity, task.activity.getString(R.string.connection_closed_alert));
    }
}
