/*
 * Passes a tap to the static StatusChangeFragment.openImageChooser, giving it the fragment that
 * was supplied at construction.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Offers the camera and gallery to pick a new profile picture. */
final class UploadClickListener implements View.OnClickListener {
    final StatusChangeFragment fragment;

    UploadClickListener(StatusChangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        StatusChangeFragment.openImageChooser(fragment);
    }
}
