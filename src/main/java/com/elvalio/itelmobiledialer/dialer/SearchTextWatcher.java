/*
 * Restarts loader 0 after every edit, with the fragment as its callbacks; because the arguments
 * are null, the search filter cannot come through them.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.text.Editable;
import android.text.TextWatcher;

/** Reloads the invite screen's contacts, filtered by the search text, as it changes. */
final class SearchTextWatcher implements TextWatcher {
    final InviteFriendsFragment fragment;

    SearchTextWatcher(InviteFriendsFragment fragment) {
        this.fragment = fragment;
    }

    public void afterTextChanged(Editable text) {
        // Only afterTextChanged acts, so each edit triggers exactly one restart, and that restart
        // replaces the earlier loader 0.
        fragment.getLoaderManager().restartLoader(0, null, fragment);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
