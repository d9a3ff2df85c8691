/*
 * On each long press, builds a fresh copy/paste dialog and wires its two buttons to listeners that
 * hold this controller. It also records the dialog on the activity so those listeners can reach
 * it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.view.View;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/**
 * Opens the copy/paste dialog on a long press of the dialpad's number field.
 */
final class EditTextDialogController implements View.OnLongClickListener
{
	/** Stores a reference to the outer class. */
	final ITelMobileDialerGUI activity;

	EditTextDialogController(ITelMobileDialerGUI activity)
	{
		this.activity = activity;
	}

	public final boolean onLongClick(View v)
	{
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.copy_paste_dialog);
		dialog.findViewById(R.id.copy_text).setOnClickListener(new CopySelectionListener(this));
		dialog.findViewById(R.id.paste_text).setOnClickListener(new PasteTextListener(this));
		// The activity keeps only the latest dialog; each long press replaces the reference.
		activity.dialog = dialog;
		dialog.show();
		// Returning true consumes the long press, so the field's own long-press handling does not
		// run as well.
		return true;
	}
}
