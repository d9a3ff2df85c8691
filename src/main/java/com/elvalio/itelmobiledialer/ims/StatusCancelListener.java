/*
 * Cancels the status dialog, then hides the soft keyboard using the window token of the fragment's
 * status text view. The status text is never written, so the current note stays as it was.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

/** Closes the status dialog and its keyboard, keeping the old note. */
final class StatusCancelListener implements DialogInterface.OnClickListener {
    final StatusChangeFragment fragment;

    StatusCancelListener(StatusChangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        ((InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(fragment.statusText.getWindowToken(), 0);
    }
}
