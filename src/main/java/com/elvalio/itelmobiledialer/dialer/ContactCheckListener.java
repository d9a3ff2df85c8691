/*
 * Keeps the adapter's collection of selected contact ids in step with each invite row's checkbox.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CompoundButton;

/** Adds a ticked contact's id to the invite selection, removes it when cleared. */
final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {
	final ContactsAdapter adapter;

	ContactCheckListener(ContactsAdapter adapter) {
		this.adapter = adapter;
	}

	public void onCheckedChanged(CompoundButton box, boolean checked) {
		// Walks up the view tree from the checkbox until it reaches the view tagged with the row
		// holder, so an ancestor with that tag must exist.
		View row = box;
		while (!(row.getTag() instanceof ContactViewHolder))
			row = (View) row.getParent();
		Long id = ((ContactViewHolder) row.getTag()).contactId;
		// Removing first means a repeated check never adds the same id twice, whatever kind of
		// collection selectedIds is.
		adapter.selectedIds.remove(id);
		if (checked)
			adapter.selectedIds.add(id);
	}
}
