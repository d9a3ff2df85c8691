/*
 * Bridges the service's local "messageintent" broadcasts to a phonebook loader. It reloads the
 * loader when an intent carries "presence_changed", as BroadcastTask sends.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;

/** Reloads a phonebook loader while it lives when the service reports a presence or a new user of the service. */
final class PresenceChangeReceiver extends BroadcastReceiver {
    final Loader<?> loader;

    PresenceChangeReceiver(Loader<?> loader) {
        this.loader = loader;
        // Registration happens in the constructor, so the owner must call unregister when done;
        // FriendsLoader does this in onReset.
        LocalBroadcastManager.getInstance(loader.getContext()).registerReceiver(this,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }

    public void onReceive(Context context, Intent intent) {
        // Other extras on the same action, such as the "changestatus" from sending a chat, do not
        // reload.
        if (intent.hasExtra("presence_changed"))
            loader.onContentChanged();
    }

    void unregister() {
        LocalBroadcastManager.getInstance(loader.getContext()).unregisterReceiver(this);
    }
}
