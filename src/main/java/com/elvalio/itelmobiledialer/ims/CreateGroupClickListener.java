/*
 * Starts the picker from the fragment rather than its activity, so the fragment's own
 * onActivityResult receives the picked numbers and group name.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** Opens the people picker for a new group (request 1001). */
final class CreateGroupClickListener implements View.OnClickListener {
    final ImsHistoryFragment fragment;

    CreateGroupClickListener(ImsHistoryFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), IMSPeopleSelectionActivity.class), 1001);
    }
}
