/*
 * Before each draw, copies the side index's top and bottom into ContactsFragment's static fields,
 * where GestureListener uses them to clamp drags.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.ViewTreeObserver;

/** Records where the side index lies before each draw. */
final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final ContactsFragment fragment;

    PreDrawListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreDraw() {
        ContactsFragment.indexTop = fragment.sideIndexView.getTop();
        ContactsFragment.indexBottom = fragment.sideIndexView.getBottom();
        // Returning true lets the draw go ahead.
        return true;
    }
}
