/*
 * Restarts the contacts loader on every change to the search text, so the fragment's loader query
 * reruns with the new text.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.text.Editable;
import android.text.TextWatcher;

/** Reloads the contacts loader, which reads the search text, as it changes. */
final class SearchTextWatcher implements TextWatcher {
    final ContactsFragment fragment;
    private final int loaderId;

    SearchTextWatcher(ContactsFragment fragment, int loaderId) {
        this.fragment = fragment;
        this.loaderId = loaderId;
    }

    public void afterTextChanged(Editable text) {
        // restartLoader discards the running load, so only the latest text gives results; the
        // fragment serves as the loader callbacks.
        fragment.getLoaderManager().restartLoader(loaderId, null, fragment);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
