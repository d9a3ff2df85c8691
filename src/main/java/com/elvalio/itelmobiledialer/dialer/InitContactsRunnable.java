/*
 * Runnable that starts loader 0 with no arguments on the fragment, which serves as its own loader
 * callbacks.
 */
package com.elvalio.itelmobiledialer.dialer;

/** Starts loading the invite screen's contacts. */
final class InitContactsRunnable implements Runnable {
    final InviteFriendsFragment fragment;

    InitContactsRunnable(InviteFriendsFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        fragment.getLoaderManager().initLoader(0, null, fragment);
    }
}
