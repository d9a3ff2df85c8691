/*
 * Ends the details activity on the "update number" broadcast sent when a call is started from the
 * screens.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Closes the details screen once the dialpad takes a number to call. */
final class DialpadReceiver extends BroadcastReceiver {
    final ShowDetailsActivity activity;

    DialpadReceiver(ShowDetailsActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        // Other broadcasts without this extra leave the screen open.
        if (intent.hasExtra("com.elvalio.itelmobiledialer.message.update_number"))
            activity.finish();
    }
}
