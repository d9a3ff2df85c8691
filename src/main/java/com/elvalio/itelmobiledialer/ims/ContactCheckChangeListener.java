/*
 * Ties one picker row's box to its number in the adapter's shared selection list.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CompoundButton;

/** Adds a picker row's number to the selection when ticked, removes it when cleared. */
final class ContactCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final ContactSelectionAdapter adapter;
    private final String number;

    ContactCheckChangeListener(ContactSelectionAdapter adapter, String number) {
        this.adapter = adapter;
        this.number = number;
    }

    public void onCheckedChanged(CompoundButton box, boolean checked) {
        // Removing before adding keeps the number in the list at most once, even if the box
        // reports checked twice.
        adapter.selectedNumbers.remove(number);
        if (checked)
            adapter.selectedNumbers.add(number);
    }
}
