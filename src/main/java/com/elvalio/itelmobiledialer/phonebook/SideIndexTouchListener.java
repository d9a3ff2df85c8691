/*
 * Routes side-index touches to the fragment's gesture detector and hides the letter popup when the
 * finger lifts.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

/** Feeds side-index touches to the fragment's gesture detector; lifting the finger hides the letter popup. */
final class SideIndexTouchListener implements View.OnTouchListener {
    final ContactsFragment fragment;

    SideIndexTouchListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP)
            fragment.indexPopup.setVisibility(View.INVISIBLE);
        // Touch handling continues only while the detector reports the event handled.
        return fragment.gestureDetector.onTouchEvent(event);
    }
}
