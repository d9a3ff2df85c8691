/*
 * Builds a grid of emoticons from EmoticonFormatter's list and reports taps back to the host
 * activity. Each entry becomes a map holding its drawable and code, which a SimpleAdapter binds to
 * a platform icon-and-text row. Because the list order is kept, a grid position equals the list
 * index, and that position is what the click sends. The grid's order must therefore match
 * EmoticonFormatter.emoticons.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.elvalio.itelmobiledialer.util.EmoticonEntry;
import com.elvalio.itelmobiledialer.util.EmoticonFormatter;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The emoticon pad: a tapped emoticon goes to the host's EmoticonSelectedListener by its index. */
public class EmoPadFragment extends Fragment implements AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment returns the view and the container
		// attaches it.
		GridView grid = (GridView) inflater.inflate(R.layout.emo_pad, container, false);
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (EmoticonEntry e : EmoticonFormatter.emoticons) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("image", e.drawable);
			item.put("code", e.code);
			items.add(item);
		}
		// The keys "image" and "code" pair in order with the icon and text1 view ids.
		grid.setAdapter(new SimpleAdapter(getActivity(), items, android.R.layout.activity_list_item,
				new String[] { "image", "code" }, new int[] { android.R.id.icon, android.R.id.text1 }));
		grid.setOnItemClickListener(this);
		return grid;
	}

	/**
	 * The host activity must implement EmoticonSelectedListener, or the cast throws
	 * ClassCastException on the first tap.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((EmoticonSelectedListener) getActivity()).onEmoticonSelected(position);
	}
}
