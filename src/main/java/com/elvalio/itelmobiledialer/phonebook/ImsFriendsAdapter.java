/*
 * Binds the service's friend cursor to rows showing the name or number, the presence icon, the
 * presence note with emoticons and the profile picture.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.ims.ProfileImageHelper;
import com.elvalio.itelmobiledialer.util.EmoticonFormatter;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/** Friend rows: name (or number), presence icon and note, profile picture. */
final class ImsFriendsAdapter extends CursorAdapter {
    final ImsFriendsFragment fragment;

    ImsFriendsAdapter(ImsFriendsFragment fragment) {
        // Starts without a cursor and without auto-requery; the fragment supplies one later.
        super(fragment.getActivity(), null, false);
        this.fragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.ims_contact_selection_row, parent, false);
        // The shared row layout's notification and selection checkbox are hidden because this list
        // uses neither.
        row.findViewById(R.id.notification).setVisibility(View.GONE);
        row.findViewById(R.id.checkBoxSelection).setVisibility(View.GONE);
        return row;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        // The number doubles as the key for the profile picture below.
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int state = cursor.getInt(cursor.getColumnIndex("presencestate"));
        ((TextView) row.findViewById(R.id.name)).setText(name == null || name.length() == 0 ? number : name);
        ((TextView) row.findViewById(R.id.status)).setText(
                EmoticonFormatter.getSmiledText(context, cursor.getString(cursor.getColumnIndex("presencenote"))));
        // 1 is online, 2 busy and 3 away, and any other state is offline.
        row.findViewById(R.id.state).setBackgroundResource(state == 1 ? android.R.drawable.presence_online
                : state == 2 ? android.R.drawable.presence_busy
                : state == 3 ? android.R.drawable.presence_away : android.R.drawable.presence_offline);
        // No picture is loaded while the list flings, and the placeholder shows instead. Otherwise
        // the picture is requested at 96 by 96.
        Bitmap picture = fragment.scrollListener.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                ? null : ProfileImageHelper.loadContactImage(context, number, 96, 96);
        ImageView image = (ImageView) row.findViewById(R.id.contact_image);
        // A null result covers both a skipped load and a friend with no picture.
        if (picture == null)
            image.setImageResource(R.drawable.pic_phonebook_no_image);
        else
            image.setImageBitmap(picture);
    }
}
