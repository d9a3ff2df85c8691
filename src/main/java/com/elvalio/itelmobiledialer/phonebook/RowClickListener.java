/*
 * Opens the tapped favourite's details. It uses the name, id and position captured when the row
 * was bound.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;

/** A tap on a favourite shows its details. */
final class RowClickListener implements View.OnClickListener {
    final FavouriteAdapter adapter;
    private final String name;
    private final long id;
    private final int position;

    RowClickListener(FavouriteAdapter adapter, String name, long id, int position) {
        this.adapter = adapter;
        this.name = name;
        this.id = id;
        this.position = position;
    }

    public void onClick(View v) {
        // The fragment is read from the adapter at click time.
        FavouriteFragment fragment = adapter.owner;
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putLong("_id", id);
        fragment.favouriteList.setItemChecked(position, true);
        // Tab 2 marks the favourites list as the source of the pick.
        fragment.contactClickedListener.onTabPageSelected(2);
        fragment.contactSelectedListener.showDetails(args);
    }
}
