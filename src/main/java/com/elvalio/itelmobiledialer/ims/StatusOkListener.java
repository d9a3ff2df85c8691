/*
 * Copies the dialog's input into the fragment's status text view and only then calls postStatus.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;
import android.widget.EditText;

/** Posts the note typed in the status dialog. */
final class StatusOkListener implements DialogInterface.OnClickListener {
    final StatusChangeFragment fragment;
    private final EditText input;

    StatusOkListener(StatusChangeFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The copy comes first, so the status view already holds the new note when postStatus
        // runs.
        fragment.statusText.setText(input.getText().toString());
        fragment.postStatus();
    }
}
