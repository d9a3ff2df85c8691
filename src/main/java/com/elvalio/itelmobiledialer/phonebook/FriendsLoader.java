/*
 * Loads the service's friend list with presence in the background and reloads it when the service
 * reports a presence change.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/** Loads the users of the service with their presence. */
final class FriendsLoader extends AsyncTaskLoader<Cursor> {
    final ImsFriendsFragment fragment;
    /**
     * Creating the receiver registers it at once, so presence changes reach this loader from
     * construction until onReset.
     */
    final PresenceChangeReceiver receiver = new PresenceChangeReceiver(this);

    FriendsLoader(ImsFriendsFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public Cursor loadInBackground() {
        // Queries with a null argument to get every friend.
        Cursor cursor = fragment.presenceManager.getFriends(null);
        // The count call makes the cursor run its query here, on the loader thread, rather than
        // later on the UI thread.
        cursor.getCount();
        return cursor;
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a fresh query; no earlier result is kept for reuse.
        forceLoad();
    }

    @Override
    protected void onReset() {
        // Pairs with the registration made when the receiver was created.
        receiver.unregister();
    }
}
