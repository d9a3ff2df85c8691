/*
 * Supplies the share grid with one image button per icon, four in all, and wires each button to a
 * ShareItemClickListener that carries its position.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.elvalio.mobiledialer.star_net.star_gold.R;

class ShareOptionsAdapter extends BaseAdapter {
	final MultimediaShareFragment owner;
	private Context context;

	/**
	 * Order matters: each icon's index is the position its click listener receives.
	 */
	public Integer[] icons = new Integer[] {
			R.drawable.device_access_camera,
			R.drawable.device_access_video,
			R.drawable.ic_content_picture,
			R.drawable.collections_collection,
	};

	public ShareOptionsAdapter(MultimediaShareFragment owner, Context context) {
		super();
		this.owner = owner;

		this.context = context;
	}

	@Override
	public int getCount() {
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		return icons[position];
	}

	@Override
	public long getItemId(int position) {
		// Every item has id 0; positions, not ids, tell the items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh item view is inflated on every call, and convertView is not reused.
		convertView = LayoutInflater.from(context).inflate(R.layout.multimedia_sharing_grid_item, parent, false);
		ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.sharing_icon);
		imageButton.setImageResource(icons[position]);
		imageButton.setOnClickListener(new ShareItemClickListener(this, position));
		return convertView;
	}
}
