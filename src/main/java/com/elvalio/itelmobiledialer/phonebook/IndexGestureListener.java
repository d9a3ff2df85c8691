/*
 * Hides the side index's letter popup on a single tap.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** A tap on the side index ends the letter popup. */
final class IndexGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ContactsFragment fragment;

    IndexGestureListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns true to mark the tap as handled.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        fragment.indexPopup.setVisibility(View.INVISIBLE);
        return true;
    }
}
