/*
 * Lists friends from FriendsLoader through an ImsFriendsAdapter, starting loader 0 in onCreate and
 * swapping each finished cursor into the adapter. The view is inflated in onCreateView.
 * onActivityCreated then gets the CallHistoryManager instance and builds the adapter and its
 * scroll listener, so both loader callbacks expect that step to have run.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.util.EndlessScrollListener;
import com.elvalio.mobiledialer.star_net.star_gold.R;

public final class ImsFriendsFragment extends Fragment implements LoaderManager.LoaderCallbacks {

	Bundle savedState;
	EndlessScrollListener scrollListener;
	CallHistoryManager presenceManager;

	private ViewGroup rootView = null;

	private ImsFriendsAdapter adapter;
	private ListView friendList = null;

	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		adapter.swapCursor((Cursor) data);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout parameters from XML are not resolved
		// against a container.
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);

		friendList = (ListView) rootView.findViewById(R.id.friend_list);

		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		presenceManager = CallHistoryManager.getInstance(this.getActivity());
		adapter = new ImsFriendsAdapter(this);
		// The scroll listener wraps the adapter and is attached before the adapter is set on the
		// list.
		scrollListener = new EndlessScrollListener(adapter);
		friendList.setOnScrollListener(scrollListener);
		friendList.setAdapter(adapter);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;

		this.getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final Loader onCreateLoader(int loaderID, Bundle args) {
		return new FriendsLoader(this, this.getActivity());
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		adapter.swapCursor(null);
	}
}
