/*
 * Shows the contacts produced by FavouriteLoader in a list whose adapter and scroll listener are
 * built in onCreateView. The single loader, id 0, is started in onCreate. Its cursor is swapped
 * into the adapter and, in the two-pane layout marked by showdetails_fragment, the row saved as
 * selectedItem is checked again. The host activity must implement DetailsRequestListener and the
 * parent fragment OnContactClickedListener, checked in onAttach and onStart.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.EndlessScrollListener;
import com.elvalio.mobiledialer.star_net.star_gold.R;

public final class FavouriteFragment extends Fragment implements LoaderManager.LoaderCallbacks {

	Bundle savedState;

	private ViewGroup rootView = null;

	OnContactClickedListener contactClickedListener;
	DetailsRequestListener contactSelectedListener;
	/**
	 * Set in onCreateView and read by FavouriteAdapter when it asks CallHistoryManager about
	 * free-call contacts.
	 */
	static Context appContext = null;
	private FavouriteAdapter adapter = null;
	ListView favouriteList = null;
	/**
	 * FavouriteAdapter reads its scroll state to skip photos during a fling.
	 */
	EndlessScrollListener scrollListener;

	@Override
	public final void onLoadFinished(Loader loader, Object cursor) {
		this.adapter.swapCursor((Cursor)cursor);
		// Only a fresh cursor in the two-pane layout restores the saved check, and only when no
		// row is checked yet.
		if ((getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)) != null && ((Cursor) cursor).isBeforeFirst()) {
			if (favouriteList.getCheckedItemPosition() == ListView.INVALID_POSITION && savedState != null) {
				favouriteList.setItemChecked(savedState.getInt("selectedItem"), true);
			}
			Log.d("Dsmith", "Favourite fragment " + favouriteList.getCheckedItemPosition());
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		appContext = inflater.getContext().getApplicationContext();

		this.rootView = (ViewGroup) inflater.inflate(R.layout.phonebook_show_favorite, parent, false);

		favouriteList = (ListView) this.rootView.findViewById(R.id.favorite);
		adapter = new FavouriteAdapter(this);
		// The listener wraps the adapter, so the adapter is created first.
		scrollListener = new EndlessScrollListener(adapter);
		favouriteList.setOnScrollListener(scrollListener);
		favouriteList.setAdapter(this.adapter);

		return this.rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;
		Log.d("ShowFavoriteFragment", "In method onCreate");
		this.getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Single choice keeps the row shown in the details pane checked.
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			favouriteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		try {
			this.contactClickedListener = (OnContactClickedListener) this.getParentFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(this.getParentFragment().toString() + " must implement OnContactClickedListener");
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		Log.d("ShowFavoriteFragment", "In method onResume");
	}

	@Override
	public final void onPause() {
		super.onPause();
		Log.d("ShowFavoriteFragment", "In method onPause");
	}

	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		// Every id gets a FavouriteLoader; only id 0 is started.
		return new FavouriteLoader(this, getActivity());
	}

	@Override
	public final void onLoaderReset(Loader loader) { 
		// Swapping in null leaves the adapter holding no reference to the loader's old cursor.
		this.adapter.swapCursor(null);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.contactSelectedListener = (DetailsRequestListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			// Saved only in the two-pane layout and read back in onLoadFinished; -1
			// (INVALID_POSITION) is stored when nothing is checked.
			outState.putInt("selectedItem", favouriteList.getCheckedItemPosition());
		}
	}

	public final void clearSelection() {
		favouriteList.setItemChecked(favouriteList.getCheckedItemPosition(), false);
	}
}
