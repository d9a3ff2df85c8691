/*
 * Restarts the history loader after every edit of the search field.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;

/** Reloads the history with the typed search text. */
final class SearchTextWatcher implements TextWatcher {
    final ImsHistoryFragment fragment;

    SearchTextWatcher(ImsHistoryFragment fragment) {
        this.fragment = fragment;
    }

    public void afterTextChanged(Editable text) {
        // Stored first, because ImsHistoryCursorLoader reads searchQuery only in its constructor.
        fragment.searchQuery = text.toString();
        // restartLoader discards the current loader and builds a new one, so each keystroke runs a
        // fresh query.
        fragment.getLoaderManager().restartLoader(0, null, fragment);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
