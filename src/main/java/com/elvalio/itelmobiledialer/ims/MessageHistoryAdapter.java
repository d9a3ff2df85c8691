/*
 * Binds each row of the conversation history list from a cursor: a day header, the contact or
 * group name, an avatar, the last message text, a direction icon, an unread badge and a selection
 * box. It keeps no state of its own and shares its ImsConversationFragment's state instead: the
 * name and image caches, the selection sets, selection mode, scroll position, and the paging
 * fields itemLimit and loadingComplete. Binding the row at position itemLimit - 1 restarts loader
 * 0 on the fragment, which is how more history is requested. newView caches the row's views in a
 * MessageViewHolder tag that bindView reads back.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EmoticonFormatter;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

final class MessageHistoryAdapter extends android.support.v4.widget.CursorAdapter {

	final ImsConversationFragment fragment;

	public MessageHistoryAdapter(ImsConversationFragment imsConversationFragment) {
		super(imsConversationFragment.getActivity(), null, false);
		fragment = imsConversationFragment;

		// Every new adapter starts the fragment off with empty name and image caches.
		fragment.contactNameCache = new HashMap<String, String>();
		fragment.contactImageCache = new HashMap<String, Bitmap>();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MessageViewHolder messageViewHolder = (MessageViewHolder) view.getTag();

		// The first visible position and the top offset of the first child are recorded on every
		// bind. When no children are laid out yet, the offset is 0.
		fragment.firstVisiblePosition = fragment.listView.getFirstVisiblePosition();
		View v = fragment.listView.getChildAt(0);
		fragment.firstVisibleTop = (v == null) ? 0 : v.getTop();


		if (fragment.selectionMode) {
			messageViewHolder.selectCheck.setVisibility(View.VISIBLE);
		} else {
			messageViewHolder.selectCheck.setVisibility(View.GONE);
			messageViewHolder.selectCheck.setChecked(false);
		}

		// For example, with itemLimit 20, binding position 19 restarts the loader unless the
		// fragment has marked loading complete.
		if (cursor.getPosition() == fragment.itemLimit - 1 && !fragment.loadingComplete) {
			fragment.getLoaderManager().restartLoader(0, null, fragment);
		}

		String remoteParty = cursor.getString(cursor.getColumnIndex("number")); // remote party
		String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent")); // chat text

		int messageType = cursor.getInt(cursor.getColumnIndex("messagetype")); // outgoing 0, incoming 1
		long messageTime = cursor.getLong(cursor.getColumnIndex("date"));
		long messageRowID = cursor.getLong(cursor.getColumnIndex("_id"));
		String groupId = cursor.getString(cursor.getColumnIndex("groupid"));

		int status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));

		int currentPosition = cursor.getPosition();

		// The day header shows only when this row's day differs from the previous row's day. The
		// cursor is stepped back one row to read that day and then returned to currentPosition,
		// because the rest of bindView reads this row's columns.
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd, MMM yyyy");

		String strDateFromSQLite = dayFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
		String strPreviousDateFromSQLite = "";
		// At position 0, moveToPosition(-1) fails and the previous day stays empty, so the first
		// row always gets a header.
		if (cursor.moveToPosition(currentPosition - 1))
			strPreviousDateFromSQLite = dayFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
		cursor.moveToPosition(currentPosition);

		boolean shouldShowDate = false;

		if (strPreviousDateFromSQLite.equalsIgnoreCase(""))
			shouldShowDate = true;
		else if (!strDateFromSQLite.equalsIgnoreCase(strPreviousDateFromSQLite))
			shouldShowDate = true;

		if (shouldShowDate) {

			messageViewHolder.headerLayout.setVisibility(View.VISIBLE);
			SimpleDateFormat format = new SimpleDateFormat("dd, MMM yyyy");
			String date = format.format(messageTime);
			// Today's and yesterday's dates are replaced by words, where yesterday is whatever day
			// lies exactly 24 hours before now.
			if (date.equals(format.format(new Date()))) {
				date = fragment.getString(R.string.today);
			} else if (date.equals(format.format(new Date(System.currentTimeMillis() - 24l * 3600 * 1000)))) {
				date = fragment.getString(R.string.yesterday);
			}

			messageViewHolder.headerText.setText(date);

		} else {
			messageViewHolder.headerLayout.setVisibility(View.GONE);
		}

		messageViewHolder.number = remoteParty;
		messageViewHolder.groupId = groupId;

		// The box is checked when either the number or the group id is among the fragment's
		// selections.
		if (fragment.selectedNumbers.contains(remoteParty) || fragment.selectedGroupIds.contains(groupId)) {
			messageViewHolder.selectCheck.setChecked(true);
		} else
			messageViewHolder.selectCheck.setChecked(false);

		messageViewHolder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(messageTime)));

		// Type 2 also uses the incoming icon. Any other type leaves the icon as it was on the
		// recycled row.
		if (messageType == 1) { // Incoming
			messageViewHolder.typeImage.setBackgroundResource(R.drawable.ims_incoming);

		} else if (messageType == 0) { // Outgoing

			messageViewHolder.typeImage.setBackgroundResource(R.drawable.ims_outgoing);

		} else if (messageType == 2) {
			messageViewHolder.typeImage.setBackgroundResource(R.drawable.ims_incoming);
		}

		String remotePartyName = null;
		// Null and empty names are cached too, so a number with no contact is looked up only once
		// per adapter.
		if (!fragment.contactNameCache.containsKey(remoteParty)) {
			remotePartyName = ContactUtils.getContactName(fragment.getActivity(), remoteParty);
			fragment.contactNameCache.put(remoteParty, remotePartyName);
		} else {
			remotePartyName = fragment.contactNameCache.get(remoteParty);
		}

		// Group rows take their name and member count from the group, shown for example as "3
		// Participants", and ignore the contact name.
		if (groupId != null) {
			messageViewHolder.nameText.setText(CallHistoryManager.getInstance(fragment.getActivity()).getGroupName(groupId));
			messageViewHolder.numberText.setText(CallHistoryManager.getInstance(fragment.getActivity()).getGroupMembers(groupId).length + " Participants");
		} else if (remotePartyName == null || remotePartyName.equals("")) {
			messageViewHolder.nameText.setText(remoteParty);
			messageViewHolder.numberText.setText(fragment.getString(R.string.unknown));
		} else {
			messageViewHolder.nameText.setText(remotePartyName);
			messageViewHolder.numberText.setText(remoteParty);
		}

		Bitmap bitmap = null;
		// As with names, a null bitmap is cached, so a contact with no photo is not reloaded at 96
		// by 96 on every bind.
		if (!fragment.contactImageCache.containsKey(remoteParty)) {
			bitmap = ProfileImageHelper.loadContactImage(context, remoteParty, 96, 96);
			fragment.contactImageCache.put(remoteParty, bitmap);
		} else
			bitmap = fragment.contactImageCache.get(remoteParty);

		if (groupId != null) {
			messageViewHolder.contactImage.setImageResource(R.drawable.ic_action_group);
		} else if (bitmap == null)
			messageViewHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		else
			messageViewHolder.contactImage.setImageBitmap(bitmap);

		TextView messageInHistory = messageViewHolder.messageText;

		// File-transfer messages show a status string instead of their content. Outgoing: 200 is
		// success, 404 is failed, and anything else is ongoing. Incoming: 200 is success, 1000 is
		// ongoing and 404 is failed; any other incoming status leaves the text unchanged.
		if (messageContent.startsWith("[file]:")) {

			if (messageType == 0) {
				if (status == 200) {
					messageInHistory.setText(R.string.ft_sending_successful);
				} else if (status == 404) {
					messageInHistory.setText(R.string.ft_sending_failed);
				} else {
					messageInHistory.setText(R.string.ft_sending_ongoing);
				}
			} else if (messageType == 1) {
				if (status == 200) {
					messageInHistory.setText(R.string.ft_receiving_sucessful);
				} else if (status == 1000) {
					messageInHistory.setText(R.string.ft_receiving_ongoing);
				} else if (status == 404) {
					messageInHistory.setText(R.string.ft_receiving_failed);
				}
			}

		} else {
			messageInHistory.setText(EmoticonFormatter.getSmiledText(fragment.getActivity(), messageContent));
		}

		int countNewMessage = 0;

		// Unread counts are taken per number for one-to-one rows and per group id for group rows.
		if (groupId == null)
			countNewMessage = CallHistoryManager.getInstance(fragment.getActivity()).getUnreadMessageCount(remoteParty);
		else
			countNewMessage = CallHistoryManager.getInstance(fragment.getActivity()).getUnreadGroupMessageCount(groupId);

		if (countNewMessage > 0) {
			messageViewHolder.notificationText.setVisibility(View.VISIBLE);
			messageViewHolder.notificationText.setText(String.valueOf(countNewMessage));

		} else
			messageViewHolder.notificationText.setVisibility(View.GONE);

		// Listeners are rebuilt on each bind, so a recycled row acts on its current message id,
		// group and number.
		messageViewHolder.contentLayout.setOnClickListener(new HistoryItemClickListener(this, messageRowID, groupId, remoteParty));
		messageViewHolder.selectCheck.setOnCheckedChangeListener(new HistoryCheckChangeListener(this, groupId));

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates with the fragment's own layout inflater and caches the row's views in the tag
		// for bindView.
		View v = fragment.getLayoutInflater(fragment.savedState).inflate(R.layout.ims_history_items, null);
		MessageViewHolder viewHolder = new MessageViewHolder();
		viewHolder.headerText = (TextView) v.findViewById(R.id.pcl_header);
		viewHolder.selectCheck = (CheckBox) v.findViewById(R.id.item_select);
		viewHolder.nameText = (TextView) v.findViewById(R.id.pcl_name);
		viewHolder.typeImage = (ImageView) v.findViewById(R.id.pcl_type);
		viewHolder.numberText = (TextView) v.findViewById(R.id.pcl_number);
		viewHolder.timeText = (TextView) v.findViewById(R.id.pcl_time);
		viewHolder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
		viewHolder.messageText = (TextView) v.findViewById(R.id.pcl_duration);
		viewHolder.notificationText = (TextView) v.findViewById(R.id.notification);
		viewHolder.contentLayout = (LinearLayout) v.findViewById(R.id.pcl_content);
		viewHolder.headerLayout = (LinearLayout) v.findViewById(R.id.header);
		v.setTag(viewHolder);
		return v;
	}
}
