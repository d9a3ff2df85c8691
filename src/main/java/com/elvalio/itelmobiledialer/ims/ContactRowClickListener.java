/*
 * Makes the whole row a tap target. Toggling the box fires its check listener, which updates the
 * selection, so this class never touches the selection itself.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** A tap on a picker row toggles its box. */
final class ContactRowClickListener implements View.OnClickListener {
    final ContactSelectionAdapter adapter;
    private final ContactViewHolder holder;

    ContactRowClickListener(ContactSelectionAdapter adapter, ContactViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    public void onClick(View v) {
        holder.selectCheck.toggle();
    }
}
