/*
 * Binds rows of the message history cursor to list items, one per conversation keyed by number or
 * group id. newView inflates the item layout and caches its child views in a holder stored as the
 * view tag, and bindView reads the current row and fills that holder. bindView also writes the
 * list's scroll position into the fragment and restarts the fragment's loader when the last loaded
 * row is bound, so paging and the scroll restore in onLoadFinished depend on it. Selection state,
 * paging counters and the loader all belong to ImsHistoryFragment and are shared with this
 * adapter.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

class ImsHistoryAdapter extends CursorAdapter {
    final ImsHistoryFragment fragment;
    /**
     * Display names per number, kept for the adapter's lifetime; a lookup that yields null is
     * stored too, so containsKey rather than get decides whether to query again.
     */
    private HashMap contactNameCache;
    /**
     * Contact photos per number, cached the same way, including null for numbers with no photo.
     */
    private HashMap contactImageCache;

    public ImsHistoryAdapter(ImsHistoryFragment fragment) {
        // Created with no cursor and no auto-requery; rows arrive when the fragment swaps in a
        // loaded cursor.
        super(fragment.getActivity(), null, false);
        this.contactNameCache = new HashMap();
        this.contactImageCache = new HashMap();
        this.fragment = fragment;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {

        final ImsHistoryViewHolder holder = (ImsHistoryViewHolder) view.getTag();

        // Recorded on every bind so that onLoadFinished can put the list back at the same item and
        // pixel offset after a new page replaces the cursor.
        this.fragment.firstVisiblePosition = this.fragment.historyList.getFirstVisiblePosition();
        View v = this.fragment.historyList.getChildAt(0);
        this.fragment.scrollOffset = (v == null) ? 0 : v.getTop();

        if (this.fragment.selectionMode) {
            holder.selectBox.setVisibility(View.VISIBLE);
        } else {
            holder.selectBox.setVisibility(View.GONE);
            // Leaving selection mode also unchecks the boxes on recycled views.
            holder.selectBox.setChecked(false);
        }

        // Last loaded row reached: load the next page
        if ((cursor.getPosition() == this.fragment.totalCount - 1) && !this.fragment.reachedEnd) {
            // Example: with totalCount 50, binding position 49 restarts loader 0; once a load
            // brings no new rows the fragment sets reachedEnd and these requests stop.
            this.fragment.getLoaderManager().restartLoader(0, null, this.fragment);
        }

        final String num, message, groupId;
        int msgType;
        long date, id;

        num = cursor.getString(cursor.getColumnIndex("number"));
        message = cursor.getString(cursor.getColumnIndex("messagecontent"));
        msgType = cursor.getInt(cursor.getColumnIndex("messagetype"));
        date = cursor.getLong(cursor.getColumnIndex("date"));
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        groupId = cursor.getString(cursor.getColumnIndex("groupid"));

        String previousDate = "";
        String currentDate = "";

        int currentPosition = cursor.getPosition();

        SimpleDateFormat dayFormat = new SimpleDateFormat("dd, MMM yyyy");
        long time = cursor.getLong(cursor.getColumnIndex("date"));
        currentDate = dayFormat.format(time);

        // Peeks at the previous row to compare days; at position 0 moveToPosition(-1) returns
        // false and previousDate stays empty, so the first row always gets a header.
        if (cursor.moveToPosition(currentPosition - 1)) {
            previousDate = dayFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
        }

        // Moves back to the bound row so the cursor is left where the adapter put it.
        cursor.moveToPosition(currentPosition);

        boolean showHeader = true;

        // The header is hidden only when a previous row exists and falls on the same formatted
        // day.
        if (!previousDate.equalsIgnoreCase("")) {
            if (currentDate.equalsIgnoreCase(previousDate)) {
                showHeader = false;
            }

        }
        if (showHeader) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            SimpleDateFormat headerFormat = new SimpleDateFormat("dd, MMM yyyy");
            String header = headerFormat.format(date);

            // Today and yesterday are found by comparing formatted day strings; yesterday is now
            // minus 86,400,000 ms, that is 24 hours.
            if (header.equals(headerFormat.format(new Date()))) {
                header = fragment.getString(R.string.today);
            } else if (header.equals(headerFormat.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24)))) {
                header = fragment.getString(R.string.yesterday);
            }

            holder.headerView.setText(header);
        } else {
            holder.headerLayout.setVisibility(View.GONE);
        }

        holder.groupId = groupId;

        // Selection is keyed by group id (the number for one-to-one rows), the value the delete action receives.
        if (fragment.selectedIds.contains(groupId != null ? groupId : num)) {
            holder.selectBox.setChecked(true);
        } else {
            holder.selectBox.setChecked(false);
        }

        // Row time in the locale's short time format; the day itself goes in the header.
        holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

        // Types 1 and 2 both show the incoming icon, and 0 shows the outgoing one.
        if (msgType == 1) {
            holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
        } else if (msgType == 0) {
            holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
        } else if (msgType == 2) {
            holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
        }

        String name;
        if (!this.contactNameCache.containsKey(num)) {
            name = com.elvalio.itelmobiledialer.util.ContactUtils.getDisplayName(this.fragment.getActivity(), num);
            this.contactNameCache.put(num, name);
        } else {
            name = (String) this.contactNameCache.get(num);
        }
        // A group row shows the group name and its member count; otherwise a known contact shows
        // name over number and an unknown one shows the number over the unknown label.
        if (groupId != null) {
            String groupName = com.elvalio.itelmobiledialer.data.CallHistoryManager.getInstance(this.fragment.getActivity()).getGroupName(groupId);
            String[] members = com.elvalio.itelmobiledialer.data.CallHistoryManager.getInstance(this.fragment.getActivity()).getGroupMembers(groupId);
            holder.nameView.setText(groupName);
            holder.numberView.setText(members.length + " Participants");
        } else if (name != null && !name.equals("")) {
            holder.nameView.setText(name);
            holder.numberView.setText(num);
        } else {
            holder.nameView.setText(num);
            holder.numberView.setText(fragment.getString(R.string.unknown));
        }

        Bitmap bitmap;
        if (!this.contactImageCache.containsKey(num)) {
            bitmap = com.elvalio.itelmobiledialer.util.ContactUtils.getContactImage(this.fragment.getActivity(), num);
            this.contactImageCache.put(num, bitmap);
        } else {
            bitmap = (Bitmap) this.contactImageCache.get(num);
        }
        // Group rows always use the group icon, whatever the photo cache holds for the number.
        if (groupId != null) {
            holder.contactImage.setImageResource(R.drawable.ic_action_group);
        } else if (bitmap == null) {
            holder.contactImage
                    .setImageResource(R.drawable.pic_phonebook_no_image);
        } else {
            holder.contactImage.setImageBitmap(bitmap);
        }

        // The message text, with emoticons formatted, is shown in the view held as durationView.
        holder.durationView.setText(com.elvalio.itelmobiledialer.util.EmoticonFormatter.format(context, message));

        int notificationCount;
        // Unread badge counts come from CallHistoryManager per number or per group; zero or less
        // hides the badge.
        if (groupId == null) {
            notificationCount = com.elvalio.itelmobiledialer.data.CallHistoryManager.getInstance(this.fragment.getActivity()).getMessageCount(num);
        } else {
            notificationCount = com.elvalio.itelmobiledialer.data.CallHistoryManager.getInstance(this.fragment.getActivity()).getGroupMessageCount(groupId);
        }
        if (notificationCount > 0) {
            holder.notificationView.setVisibility(View.VISIBLE);
            holder.notificationView.setText(String.valueOf(notificationCount));
        } else {
            holder.notificationView.setVisibility(View.GONE);
        }

        // New listeners are set on each bind so a recycled view acts on its current row's id,
        // group and number.
        holder.contentLayout.setOnClickListener(new HistoryItemClickListener(this, id, groupId, num));
        holder.selectBox.setOnCheckedChangeListener(new HistoryItemCheckListener(this));

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; the holder then saves a findViewById per child on every later
        // bind.
        View view = this.fragment.getLayoutInflater(this.fragment.savedState).inflate(R.layout.ims_history_items, null);
        ImsHistoryViewHolder holder = new ImsHistoryViewHolder();
        holder.headerView = (TextView) view.findViewById(R.id.pcl_header);
        holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
        holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
        holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
        holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
        holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
        holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
        holder.durationView = (TextView) view.findViewById(R.id.pcl_duration);
        holder.notificationView = (TextView) view.findViewById(R.id.notification);
        holder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
        holder.headerLayout = (LinearLayout) view.findViewById(R.id.header);

        view.setTag(holder);
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
