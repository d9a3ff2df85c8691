/*
 * Shows a plain list dialog of a group's members. newInstance puts the numbers, title and group id
 * into the fragment's arguments, so they are kept if the fragment is recreated. onCreateDialog
 * chooses where the numbers come from, looks up each contact name and builds one label per member.
 * The items have no click listener of their own.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.util.ContactUtils;

/** Lists a group's members by contact name and number, under the group's name. */
public class GroupMembersDialogFragment extends DialogFragment {

	/** A created group's members are read from the store; a group still being created shows numbers. */
	static GroupMembersDialogFragment newInstance(String[] numbers, String name, String groupId) {
		Bundle args = new Bundle();
		args.putStringArray("numbers", numbers);
		args.putString("name", name);
		args.putString("groupid", groupId);
		GroupMembersDialogFragment fragment = new GroupMembersDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String groupId = getArguments().getString("groupid");
		// A non-null group id takes precedence over the numbers argument, so a stored group always
		// shows its members as currently stored.
		String[] numbers = groupId == null ? getArguments().getStringArray("numbers")
				: CallHistoryManager.getInstance(getActivity()).getGroupMembers(groupId);
		String[] items = new String[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			String contact = ContactUtils.getContactName(getActivity(), numbers[i]);
			// For example, number 555 saved as contact Office becomes "Office (555)". If the
			// lookup returns null or an empty name, the row is just "555".
			items[i] = contact == null || contact.length() == 0 ? numbers[i] : contact + " (" + numbers[i] + ")";
		}
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("name"))
				.setItems(items, null).create();
	}
}
