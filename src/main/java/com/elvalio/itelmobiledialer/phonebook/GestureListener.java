/*
 * Turns touches on the contacts side index into list jumps. It stores the finger's y in
 * ContactsFragment's static touchStartY and then calls jumpToSection.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Touching or dragging along the side index jumps the contacts to the letter under the finger. */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    final ContactsFragment fragment;

    GestureListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onDown(MotionEvent e) {
        // Returning true from this method keeps the detector receiving the scroll events that
        // follow.
        ContactsFragment.touchStartY = e.getY();
        fragment.jumpToSection();
        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Kept within the strip's height.
        ContactsFragment.touchStartY = Math.max(0,
                Math.min(e2.getY(), ContactsFragment.indexBottom - ContactsFragment.indexTop));
        fragment.jumpToSection();
        return true;
    }
}
