/*
 * Closes the phonebook's details panel on the "update number" broadcast that the service sends
 * when a call is started from the screens.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Closes the details pane (its options first) once the dialpad takes a number to call. */
final class DialerReceiver extends BroadcastReceiver {
    final ShowDetailsFragment fragment;

    DialerReceiver(ShowDetailsFragment fragment) {
        this.fragment = fragment;
    }

    public void onReceive(Context context, Intent intent) {
        // Only intents with this extra act; any other broadcast on the same receiver is ignored.
        if (intent.hasExtra("com.elvalio.itelmobiledialer.message.update_number"))
            ((PhoneBookContainerActivity) fragment.getActivity()).closeDetailsPanel();
    }
}
