/*
 * Lists the device's contacts that have a phone number and a non-empty name, sorted by localized
 * name and filtered by the search field, and opens an SMS or email invite dialog. onCreateView
 * inflates the layout and sets the activity's static appContext. onActivityCreated then wires the
 * search watcher, the ContactsAdapter, the shared scroll listener and both buttons, and posts
 * InitContactsRunnable. The loader callbacks build a CursorLoader from searchQuery and swap each
 * result into the adapter. onClick chooses the dialog id by the button pressed and by whether any
 * contact is selected.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.EndlessScrollListener;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.Objects;

public final class InviteFriendsFragment extends android.support.v4.app.ListFragment
        implements android.support.v4.app.LoaderManager.LoaderCallbacks, View.OnClickListener {
    /**
     * These are the columns that ContactsAdapter.bindView reads by name, so a column dropped here
     * makes getColumnIndex return -1 there.
     */
    private String[] projection = { ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID
    };

    private ListView listView = null;
    EditText searchField = null;
    ContactsAdapter adapter;
    private Handler handler = null;
    String searchQuery;
    private Bundle savedState;
    private ViewGroup rootView = null;

    /** {@inheritDoc} */
    @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        this.rootView = (ViewGroup) inflater.inflate(
                R.layout.invite_friends_layout, null);

        // ContactsAdapter loads contact photos through this static context, so it has to be set
        // before any row is bound.
        InviteFriendsActivity.appContext = inflater.getContext().getApplicationContext();
        return rootView;
    }

    /** {@inheritDoc} */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.savedState = savedInstanceState;

        handler = new Handler();
        searchField = (EditText) rootView.findViewById(R.id.searchText);
        searchField
        .addTextChangedListener(new SearchTextWatcher(
                InviteFriendsFragment.this));

        listView = (ListView) rootView.findViewById(android.R.id.list);

        adapter =
                new ContactsAdapter(Objects
                        .requireNonNull((InviteFriendsActivity) getActivity()));

        listView.setAdapter(adapter);

        // The listener is kept in a static field because ContactsAdapter.bindView reads its scroll
        // state to skip photo decoding during a fling.
        InviteFriendsActivity.scrollListener =
                new EndlessScrollListener(adapter);
        listView.setOnScrollListener(InviteFriendsActivity.scrollListener);
        rootView.findViewById(R.id.invite_by_sms).setOnClickListener(this);
        rootView.findViewById(R.id.invite_by_email).setOnClickListener(this);

        // Posting runs the task after this callback returns, once the adapter, the listeners and
        // the search field above are all in place.
        handler.post(new InitContactsRunnable(this));
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** {@inheritDoc} */
    public final void onClick(View v) {
        Log.i("Button Pressed", "Button id: " + v.getId());

        ((InviteFriendsActivity) this.getActivity()).selectedContacts = ((ContactsAdapter) listView
                .getAdapter()).getSelectedIds();
        // With no contact selected, SMS opens dialog 103 and email opens 104; with a selection
        // they open 101 and 102. Calling removeDialog before showDialog drops the cached dialog,
        // so onCreateDialog builds it again from the current selection.
        if (((InviteFriendsActivity) this.getActivity()).selectedContacts.size() == 0) {
            switch (v.getId()) {
                case R.id.invite_by_sms:
                    ((InviteFriendsActivity) this.getActivity())
                    .removeDialog(103);
                    ((InviteFriendsActivity) this.getActivity())
                    .showDialog(103);
                    break;

                case R.id.invite_by_email:
                    ((InviteFriendsActivity) this.getActivity())
                    .removeDialog(104);
                    ((InviteFriendsActivity) this.getActivity())
                    .showDialog(104);
                    break;
            }
        } else {
            switch (v.getId()) {
                case R.id.invite_by_sms:
                    ((InviteFriendsActivity) this.getActivity())
                    .removeDialog(101);
                    ((InviteFriendsActivity) this.getActivity())
                    .showDialog(101);
                    break;

                case R.id.invite_by_email:
                    ((InviteFriendsActivity) this.getActivity())
                    .removeDialog(102);
                    ((InviteFriendsActivity) this.getActivity())
                    .showDialog(102);
                    break;
            }
        }
    }


    /**
     * The selection keeps only rows with a non-null, non-empty name and has_phone_number=1.
     * ContactsAdapter takes the first letter of each name, which an empty name would not have.
     */
    @Override
    public final android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
        // The query is read fresh from the field on every loader creation; before the field
        // exists, the last stored value is used.
        if (this.searchField != null) {
            this.searchQuery = this.searchField.getText().toString();
        }

        Uri baseUri;
        // A query of "an" becomes CONTENT_FILTER_URI/an and the provider does the matching; a null
        // or empty query loads the full CONTENT_URI.
        if (this.searchQuery != null && !this.searchQuery.equals("")) {
            baseUri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_FILTER_URI,
                    Uri.encode(this.searchQuery));
        } else {
            baseUri = ContactsContract.Contacts.CONTENT_URI;
        }

        // If here is a search string, filter on it. Otherwise ignore.

        return new android.support.v4.content.CursorLoader(getActivity(), baseUri, projection,
                "((" +
                        ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" +
                        ContactsContract.Contacts.HAS_PHONE_NUMBER +
                        "=1) AND (" +
                        ContactsContract.Contacts.DISPLAY_NAME + " != '' " +
                        "))", null, "display_name COLLATE LOCALIZED ASC");
    }


    @Override
    public final void onLoadFinished(
            android.support.v4.content.Loader loader,
            Object cursor) {
        // swapCursor leaves the old cursor open, because the loader owns and closes it.
        adapter.swapCursor((Cursor) cursor);
    }


    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader) {

        // Clearing the cursor keeps the adapter from reading a cursor that the loader is about to
        // close.
        adapter.swapCursor(null);
    }
}
