package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Binds contact rows with name, photo and invite checkbox. The ids of ticked contacts are kept in
 * selectedIds.
 */
final class ContactsAdapter extends android.support.v4.widget.CursorAdapter {
	final InviteFriendsActivity activity;
	ArrayList selectedIds = null;

	public ContactsAdapter(InviteFriendsActivity activity) {
		super(activity, null, false);
		this.activity = activity;
		this.selectedIds = new ArrayList();
	}

	/**
	 * Returns the array of Ids of the selected contacts.
	 */
	public final ArrayList getSelectedIds() {
		// Returns the list itself, not a copy, so callers see later changes to the selection.
		return this.selectedIds;
	}

	/**
	 * True when this row starts a new first-letter group. The cursor is moved to the previous row
	 * and back, so it must be restored before the caller reads columns.
	 */
	private static boolean isNewSection(Cursor cursor) {
		int currPos = cursor.getPosition();
		String name = cursor.getString(cursor.getColumnIndex("display_name"));
		String prevName = "";

		// Take previous name, to compare with current
		if (cursor.moveToPosition(currPos - 1)) {
			prevName = cursor.getString(cursor.getColumnIndex("display_name"));
		}

		// Reset cursor to current position
		cursor.moveToPosition(currPos);

		// If previous and current name are different,
		// or there's no previous name
		// Then this is a new Section
		boolean isDifferent = false;

		if (prevName.equalsIgnoreCase("")) {
			isDifferent = true;
		} else {
			// Only the first letters are compared: "adam" after "Alice" is the same section, "Bob"
			// after "Alice" is new.
			isDifferent = !name.toUpperCase(Locale.ENGLISH).substring(0, 1)
					.equalsIgnoreCase(prevName.toUpperCase().substring(0, 1));
		}

		return isDifferent;
	}

	/** Fills a row with the contact under the cursor. */
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {

		if (cursor != null) {
			final boolean newSection = isNewSection(cursor);
			ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
			viewHolder.sectionStart = newSection;

			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

			viewHolder.contactId = contactId;
			viewHolder.name.setText(name);

			// Rows are recycled, so the checkbox is reset from selectedIds on every bind.
			if (selectedIds.contains(contactId)) {
				viewHolder.inviteCheck.setChecked(true);
			} else {
				viewHolder.inviteCheck.setChecked(false);
			}

			viewHolder.inviteCheck.setOnCheckedChangeListener(new ContactCheckListener(this));

			// photos are only loaded while the list is not flinging
			if (InviteFriendsActivity.scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			{
				// The photo stream is decoded on the binding thread, once per bind, and closed.
				if (photoId != null)
					viewHolder.photo.setImageBitmap(ContactUtils.loadContactPhotoLegacy(InviteFriendsActivity.appContext, contactId));
				else
					viewHolder.photo.setImageResource(R.drawable.pic_phonebook_no_image);
			}
			else
			{
				// The placeholder is used during a fling, so no photo is decoded then.
				viewHolder.photo.setImageResource(R.drawable.pic_phonebook_no_image);
			}
		}
	}

	/** Creates a contact row. */
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = activity.getLayoutInflater().inflate(R.layout.invite_friends_row, null);
		ContactViewHolder holder = new ContactViewHolder();
		holder.name = (TextView) v.findViewById(R.id.tvName);
		holder.inviteCheck = (CheckBox) v.findViewById(R.id.invite);
		holder.photo = (ImageView) v.findViewById(R.id.contact_image);
		holder.row = v;
		// Tagged so the bind method can fetch the holder. The bind method recomputes sectionStart
		// anyway.
		holder.sectionStart = isNewSection(cursor);
		v.setTag(holder);
		return v;
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}
}
