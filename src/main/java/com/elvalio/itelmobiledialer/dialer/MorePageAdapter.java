package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;

/**
 * Grid adapter for the "more" page. Every item must be a MorePageItem, or getItemAt throws
 * ClassCastException.
 */
final class MorePageAdapter extends BaseAdapter {

    /** Stores a reference to the outer class. */
    final MorePageActivity activity;

    /** Contains the items to be placed in the grid. */
    private ArrayList items;

    /**
     * Creates a new MorePageAdapter.
     * @param activity  The more page screen.
     * @param items  The items to show on the grid.
     */
    public MorePageAdapter(MorePageActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    /** {@inheritDoc} */
    public final int getCount() {
        return this.items.size();
    }

    /** {@inheritDoc} */
    public final Object getItem(int index) {
        return this.getItemAt(index);
    }

    private MorePageItem getItemAt(int index) {
        return (MorePageItem) this.items.get(index);
    }

    /** {@inheritDoc} */
    public final long getItemId(int index) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return index;
    }

    /** {@inheritDoc} */
    public final View getView(int index, View view, ViewGroup parent) {
        MorePageViewHolder holder;

        if (view == null)
        {
            view = this.activity.getLayoutInflater().inflate(R.layout.morepage_item_layout, null);

            // Each cell is a square of cellSize pixels on each side.
            view.setLayoutParams(new AbsListView.LayoutParams(activity.cellSize, activity.cellSize));

            holder = new MorePageViewHolder();
            holder.label = (TextView) view.findViewById(R.id.menu_icon_text);
            holder.icon = (ImageView) view.findViewById(R.id.menu_icon);

            // the icon takes the upper half of the cell size
            int imageHeight = activity.cellSize - activity.cellSize / 2;
            holder.icon.setLayoutParams(new LinearLayout.LayoutParams(imageHeight, imageHeight));
            view.setTag(holder);
        }
        else {
            holder = (MorePageViewHolder) view.getTag();
        }

        // Rebound on every call, since recycled views still carry the previous item's icon, label
        // and action.
        holder.icon.setImageResource(this.getItemAt(index).iconResId);
        holder.label.setText((this.getItemAt(index)).title);
        holder.action = getItemAt(index).action;
        holder.icon.setOnClickListener(new MorePageItemClickListener(this));

        return view;
    }
}
