/*
 * Binds rows of the favourites cursor for FavouriteFragment, reusing the contact row layout with
 * its header hidden. newView builds each row and stores a ContactRowHolder in its tag. bindView
 * fills that holder with the name, a free-call icon and a photo, then attaches a RowClickListener
 * carrying the name, contact id and cursor position.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.HashMap;

final class FavouriteAdapter extends android.support.v4.widget.CursorAdapter {
	
	final FavouriteFragment owner;
	/**
	 * Maps lookup key to Bitmap, null included for contacts without a photo, so each lookup key is
	 * loaded at most once for the life of the adapter.
	 */
	private HashMap photoCache = null;

	public FavouriteAdapter(FavouriteFragment fragment) {
		// Starts with no cursor; the fragment supplies one through swapCursor.
		super(fragment.getActivity(), null, true);
		this.owner = fragment;
		photoCache = new HashMap();
	}
	

	@Override
	public final void bindView(View convertView, Context context, Cursor cursor) {
		ContactRowHolder holder = (ContactRowHolder) convertView.getTag();
		String name = cursor.getString(cursor.getColumnIndex("display_name"));
		String lookup = cursor.getString(cursor.getColumnIndex("lookup"));
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		holder.nameView.setText(name);

		// The free-call icon needs both the global SIP flag and the call history marking this
		// lookup key as a free-call contact; otherwise the transparent image is set.
		if (SIPProvider.freeCallEnabled && CallHistoryManager.getInstance(FavouriteFragment.appContext).isFreeCallContact(lookup)) {
			holder.freeCallIcon.setImageResource(R.drawable.ic_phonebook_inaani);
		} else {
			holder.freeCallIcon.setImageResource(R.drawable.ic_phonebook_transparent);
		}

		// photos are cached by lookup key
		Bitmap bmp = null;
		if (!photoCache.containsKey(lookup)) {
			bmp = ContactUtils.loadPhotoByLookup(owner.getActivity(), lookup);
			photoCache.put(lookup, bmp);
		} else {
			bmp = (Bitmap) photoCache.get(lookup);
		}
		// While the list is flinging, the placeholder is shown even when a photo is cached.
		if (owner.scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING && bmp != null) {
			holder.contactImage.setImageBitmap(bmp);
		} else {
			holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}

		int pos = cursor.getPosition();
		convertView.setOnClickListener(new RowClickListener(this, name, id, pos));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = owner.getLayoutInflater(owner.savedState);
		View row = inflater.inflate(R.layout.phonebook_contact_row, null);
		// The activated state exists from API 11 (HONEYCOMB), so only those versions get the
		// activated background; older ones get the plain one.
		row.setBackgroundResource((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
				R.drawable.phonebook_list_background_activated : R.drawable.phonebook_list_background);
		ContactRowHolder holder = new ContactRowHolder();
		holder.nameView = (TextView) row.findViewById(R.id.tvName);
		holder.freeCallIcon = (ImageView) row.findViewById(R.id.callfree);
		holder.contactImage = (ImageView) row.findViewById(R.id.contact_image);
		View header = row.findViewById(R.id.header);
		header.setVisibility(View.GONE);
		row.setTag(holder);
		return row;
	}
}
