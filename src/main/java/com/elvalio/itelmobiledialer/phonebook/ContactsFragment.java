/*
 * Shows the device's phone contacts as a searchable list with an alphabet side index, and gathers
 * presence records for them. Two loaders drive it. Loader 0 queries the contacts provider,
 * filtered by the search text when it is non-empty, and feeds its cursor to the list adapter and
 * the side index. Every other id creates a ContactDetailsLoader whose rows fill contactCache by
 * contact id. Views are bound in onActivityCreated, and the loader callbacks, the lifecycle
 * methods after it and jumpToSection expect that binding. In the two-pane layout, detected by the
 * presence of showdetails_fragment, the list uses single choice and the checked row survives
 * recreation through saved state.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.data.ContactRecord;
import com.elvalio.itelmobiledialer.util.EndlessScrollListener;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Touch offsets shared by every instance through static fields; jumpToSection reads
	 * touchStartY as a distance from the top of the side index, in the same units as its height.
	 */
	static float touchY = 0, touchStartY = 0, indexTop = 0, indexBottom = 0;
	static Context appContext;
	/**
	 * Static, so the shown or hidden state is shared across instances; setListShown only toggles
	 * views when the requested state differs from it.
	 */
	private static boolean listShown = false;
	public static boolean ready = true;

	private String[] projection;

	GestureDetector gestureDetector;
	Bundle savedState;
	EndlessScrollListener scrollListener;
	DetailsRequestListener contactSelectedListener;
	OnContactClickedListener contactClickedListener;

	private View rootView = null;

	ListView contactList = null;
	TextView indexPopup = null;
	CustomLinearLayout sideIndexView = null;
	private RelativeLayout mainWindow = null;
	private ViewTreeObserver treeObserver = null;

	EditText searchText = null;
	private ImageButton addContactButton = null;

	String searchQuery;
	ContactsCursorAdapter adapter;
	/**
	 * Presence records delivered by loader 1, keyed by contact id; created in onCreate and emptied
	 * when that loader resets.
	 */
	HashMap contactCache;
	View emptyView = null;
	private Handler handler = null;

	/**
	 * Each entry is an Object[] pair of section tag (a String) and the list position where that
	 * section starts, built from the contacts cursor in onLoadFinished.
	 */
	private ArrayList sectionIndex = null;

	private boolean firstLoad = true;

	@Override
	public final void onLoadFinished(Loader loader, Object cursor) {
		switch(loader.getId()) {
			case 0:
				adapter.swapCursor((Cursor) cursor);
				// Only for a fresh cursor in the two-pane layout, and only when no row is checked
				// yet, is the row saved as selectedItem checked again.
				if ((getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)) != null && ((Cursor) cursor).isBeforeFirst()) {
					if (firstLoad) {
						firstLoad = false;
					}
					if (contactList.getCheckedItemPosition() == ListView.INVALID_POSITION && savedState != null) {
						contactList.setItemChecked(savedState.getInt("selectedItem"), true);
					}
				}
				ready = true;
				if (cursor != null) {
					// The letter index is rebuilt from display_name for every new cursor so the
					// side index matches the rows now in the adapter; the popup is hidden because
					// its last letter may no longer apply.
					this.sectionIndex = CustomLinearLayout.createSectionIndex((Cursor) cursor, "display_name");
					this.sideIndexView.setSectionIndex(this.sectionIndex);
					this.indexPopup.setVisibility(View.GONE);
				}
			break;
			default:
				// presence records, keyed by contact id
				if ((cursor != null) && (((Cursor) cursor).moveToFirst())) {
					do {	
						ContactRecord record = new ContactRecord();
						record.id = ((Cursor) cursor).getInt(((Cursor) cursor).getColumnIndex("_id"));
						record.number = ((Cursor) cursor).getString(((Cursor) cursor).getColumnIndex("number"));
						record.presenceState = ((Cursor) cursor).getInt(((Cursor) cursor).getColumnIndex("presencestate"));
						record.presenceNote = ((Cursor) cursor).getString(((Cursor) cursor).getColumnIndex("presencenote"));
						synchronized (this.contactCache) {
							this.contactCache.put(record.id, record);
						}
					}
					while (((Cursor) cursor).moveToNext());
				}
			break;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = inflater.getContext().getApplicationContext();
		rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);

		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;

		if (savedInstanceState != null) 
		{
			// Reads the key written in onSaveInstanceState; the two strings must stay identical.
			firstLoad = savedInstanceState.getBoolean("fisrtLoad");
		}

		// initLoader calls onCreateLoader at once, before onActivityCreated has bound searchText,
		// so the first contacts query uses the previous searchQuery, which is null on a fresh
		// fragment and gives the full list.
		this.getLoaderManager().initLoader(0, null, this);

		// The cache must exist before loader 1 can deliver rows into it.
		this.contactCache = new HashMap();
		this.getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.savedState = savedInstanceState;

		// The adapter is created before the EndlessScrollListener below, which wraps it.
		this.adapter = new ContactsCursorAdapter(this);
		this.setListAdapter(adapter);

		this.ready = true;
		this.handler = new Handler();

		this.mainWindow = ((RelativeLayout) this.rootView.findViewById(R.id.main_window));

		this.searchText = ((EditText) this.rootView.findViewById(R.id.searchText));
		this.searchText.addTextChangedListener(new SearchTextWatcher(this, 0));

		this.addContactButton = ((ImageButton) this.rootView.findViewById(R.id.add_contact));

		// Giving the add button focus keeps it off the search field.
		this.addContactButton.requestFocus();
		this.addContactButton.setOnClickListener(new AddContactClickListener(this));

		this.indexPopup = ((TextView) this.rootView.findViewById(R.id.scroll_text));
		this.indexPopup.setVisibility(View.INVISIBLE);

		this.treeObserver = this.mainWindow.getViewTreeObserver();
		this.treeObserver.addOnPreDrawListener(new PreDrawListener(this));

		this.contactList = ((ListView) this.rootView.findViewById(android.R.id.list));
		this.scrollListener = new EndlessScrollListener(this.adapter);
		this.contactList.setOnScrollListener(this.scrollListener);
		this.sideIndexView = ((CustomLinearLayout) this.rootView.findViewById(R.id.side_index));

		this.gestureDetector = new GestureDetector(appContext, new GestureListener(this));
		this.sideIndexView.setOnTouchListener(new SideIndexTouchListener(this));

		new GestureDetector(appContext, new IndexGestureListener(this));
	}

	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		switch(id) {
			case 0:
				this.projection = new String[] { "_id", "display_name",
					"lookup", "photo_id" };
				if (this.searchText != null) {
					this.searchQuery = this.searchText.getText().toString();
				}
				Uri uri;
				// A non-empty query is encoded and appended to the filter URI, so "ann lee"
				// becomes the path segment "ann%20lee"; a null or empty query lists every contact.
				if ((this.searchQuery != null) && (!this.searchQuery.equals(""))) {
					uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
							Uri.encode(this.searchQuery));
				} else {
					uri = ContactsContract.Contacts.CONTENT_URI;
				}
				// Keeps only contacts with a non-empty display name and a phone number, sorted by
				// name using the locale's collation.
				return new CursorLoader(this.getActivity(), uri, this.projection,
						"((display_name NOTNULL) AND (has_phone_number=1) AND (display_name != '' ))", null,
						"display_name COLLATE LOCALIZED ASC");
		}
		// Every id other than 0 gets the presence loader, whose rows go to the default branch of
		// onLoadFinished.
		return new ContactDetailsLoader(this, this.getActivity());
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		// Loader 0 drops its cursor from the adapter; any other loader empties the presence cache.
		if (loader.getId() == 0) {
			this.adapter.swapCursor(null);
		} else {
			this.contactCache.clear();
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

	}

	/**
	 * Acts only on a change of state: when animate is set, the empty view and the list cross-fade,
	 * then the list becomes VISIBLE or INVISIBLE and the empty view the opposite.
	 */
	private void setListShown(boolean shown, boolean animate) {
		if (listShown != shown) {
			listShown = shown;
			if (shown) {
				if (animate) {
					this.emptyView.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), 
								android.R.anim.fade_out));
					this.contactList.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), 
								android.R.anim.fade_in));
				}
				this.emptyView.setVisibility(View.GONE);
				this.contactList.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					this.emptyView.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), 
								android.R.anim.fade_in));
					this.contactList.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), 
								android.R.anim.fade_out));
				}
				this.emptyView.setVisibility(View.VISIBLE);
				this.contactList.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public final void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	@Override
	public final void setListShownNoAnimation(boolean shown) {
		setListShown(true, false);
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.contactSelectedListener = (DetailsRequestListener) activity;
		} catch (ClassCastException e) {
			// The host activity must implement DetailsRequestListener; any other activity fails
			// attachment with this message.
			throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
		}
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Single choice lets the list keep the row shown in the details pane checked.
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			contactList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		try {
			// The object returned by getParentFragment() must implement OnContactClickedListener, or this throws.
			this.contactClickedListener = (OnContactClickedListener) this.getParentFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(this.getParentFragment().toString() + " must implement OnContactClickedListener");
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("fisrtLoad", firstLoad);

		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			// Stored only in the two-pane layout; it holds INVALID_POSITION (-1) when no row is
			// checked.
			outState.putInt("selectedItem", contactList.getCheckedItemPosition());
		}
	}

	public final void clearSelection() {
		contactList.setItemChecked(contactList.getCheckedItemPosition(), false);
	}

	@Override
	public final void onResume() {
		super.onResume();
		ready = true;
		// Moving focus to the main window keeps the search field from holding it when the fragment
		// comes back.
		this.mainWindow.requestFocus();
		this.indexPopup.setVisibility(View.INVISIBLE);
		this.hideKeyboard();
	}

	@Override
	public final void onPause() {
		super.onPause();
		this.indexPopup.setVisibility(View.INVISIBLE);
		this.hideKeyboard();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search field's window token, so searchText must already be bound by
		// onActivityCreated.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	// Scrolls the list to the section under the touch point on the side index
	public final void jumpToSection() {
		if ((this.sectionIndex != null) && (this.sectionIndex.size() > 0))
		{
			// The index height is split evenly among sections: with height 520 and 26 sections
			// each gets 20, so touchStartY 105 maps to section 5; offsets past either end are
			// clamped to the first or last section.
			double scrollGap = (double) sideIndexView.getHeight() / sectionIndex.size();
			int itemPosition = (int)(touchStartY / scrollGap);
			if (itemPosition >= sectionIndex.size()) {
				itemPosition = sectionIndex.size() - 1;
				Log.d("itemPosition converted", String.valueOf(itemPosition));
			}
			if (itemPosition < 0) {
				itemPosition = 0;
				Log.d("itemPosition converted", String.valueOf(itemPosition));
			}
			Log.d("Index Item Position", String.valueOf(itemPosition));
			// The section tag goes to an IndexScrollRunnable posted on the handler, while the list
			// jumps straight to the section's start position, floored at 0.
			Object[] indexArray = (Object[]) this.sectionIndex.get(itemPosition);
			String indexTag = (String) indexArray[0];
			indexPopup.setVisibility(View.VISIBLE);
			handler.post(new IndexScrollRunnable(this, indexTag));
			// The position is parsed from its string form, so any object whose toString is an
			// integer works here.
			int scrollPosition = Integer.parseInt(indexArray[1].toString());
			if (scrollPosition < 0)
				scrollPosition = 0;
			this.getListView().setSelection(scrollPosition);
		}
	}
}
