/*
 * Serves as both the button's listener and the dialog's OK listener, and the two share the input
 * field. Each button click builds a new field pre-filled with the current group name, so OK always
 * reads the latest dialog's text.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/** Asks for the group's new name and renames the group with it. */
final class ChangeGroupNameClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
	final SendMessageActivity activity;
	private EditText input;

	ChangeGroupNameClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleOptionsLayout();
		input = new EditText(activity);
		input.setText(activity.groupName);
		new AlertDialog.Builder(activity).setTitle(R.string.group_name_hint).setView(input)
				.setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The name is trimmed before the rename. Cancel has no listener, so cancelling changes
		// nothing.
		SendMessageActivity.changeGroupName(activity, input.getText().toString().trim());
	}
}
