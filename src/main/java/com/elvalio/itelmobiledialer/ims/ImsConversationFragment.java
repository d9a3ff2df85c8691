/*
 * Lists conversations and groups through an ImsHistoryCursorLoader with no search text, growing
 * its row limit by 50 with each new loader, and re-applies the saved scroll offset after every
 * load. enterSelectionMode and exitSelectionMode switch the select-all header, the host's delete
 * icon and the rows between modes, while the two selection lists gather the ticked keys. onClick,
 * wired to the take-action view, deletes either everything or the selected keys, tells the hosting
 * IMSFragmentActivity, then leaves selection mode.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The conversations tab: each conversation and group with its last message, loaded 50 rows at a time,
 * with a selection mode that deletes the ticked conversations.
 */
public final class ImsConversationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {
    HashMap<String, String> contactNameCache;
    HashMap<String, Bitmap> contactImageCache;
    /**
     * Scroll position re-applied after every load; onLoadFinished only reads these.
     */
    int firstVisiblePosition, firstVisibleTop;
    /**
     * Row limit of the current loader, compared with the delivered row count to tell whether more
     * rows exist.
     */
    int itemLimit = 50;
    /**
     * loadingComplete turns true once a load returns fewer rows than it asked for.
     */
    boolean loadingComplete, selectionMode;
    ListView listView;
    Bundle savedState;
    /**
     * Both are cleared whenever selection mode ends; onClick merges them into one key list.
     */
    final ArrayList<String> selectedNumbers = new ArrayList<String>(), selectedGroupIds = new ArrayList<String>();
    private MessageHistoryAdapter adapter;
    private View selectAllHeader;
    private CheckBox selectAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // Started before onCreateView builds the adapter, so onCreateLoader must cope with a null
        // adapter.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The history layout without its search and new-group controls.
        View root = inflater.inflate(R.layout.ims_history_layout, container, false);
        root.findViewById(R.id.searchText).setVisibility(View.GONE);
        root.findViewById(R.id.create_group_button).setVisibility(View.GONE);
        root.findViewById(R.id.take_action).setOnClickListener(this);
        selectAllHeader = root.findViewById(R.id.select_all_header);
        selectAllHeader.setVisibility(View.GONE);
        selectAll = (CheckBox) root.findViewById(R.id.edit_option_select_all);
        listView = (ListView) root.findViewById(R.id.ims_history);
        adapter = new MessageHistoryAdapter(this);
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // One page more than the rows already shown.
        itemLimit = (adapter == null ? 0 : adapter.getCount()) + 50;
        return new ImsHistoryCursorLoader(null, getActivity(), null, itemLimit);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        // For example, a limit of 170 with 150 rows back means the end is reached, while exactly
        // 170 means more may follow.
        loadingComplete = cursor.getCount() < itemLimit;
        listView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's hold on the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    /** Deletes the ticked conversations, or all with select-all. */
    @Override
    public void onClick(View v) {
        CallHistoryManager db = CallHistoryManager.getInstance(getActivity());
        // Select-all takes precedence over any individual ticks.
        if (selectAll.isChecked()) {
            db.deleteAllMessages();
        } else {
            ArrayList<String> keys = new ArrayList<String>(selectedNumbers);
            keys.addAll(selectedGroupIds);
            // Numbers come first, then group ids, all comma-joined: "1234" and "g7" give
            // "1234,g7".
            db.deleteMessages(TextUtils.join(",", keys));
        }
        ((IMSFragmentActivity) getActivity()).onMessagesDeleted();
        // Runs after the host is told, and clears both selection lists.
        exitSelectionMode();
    }

    /** Toggles selection mode; an empty list never enters it. */
    void enterSelectionMode() {
        if (selectionMode) {
            // A second call while already selecting acts as a cancel.
            exitSelectionMode();
        } else if (adapter.getCount() > 0) {
            selectionMode = true;
            selectAllHeader.setVisibility(View.VISIBLE);
            // Each entry into the mode starts with select-all unticked, so an old tick cannot
            // delete everything.
            selectAll.setChecked(false);
            // The host's delete button shows the delete icon while selecting and the menu-delete
            // icon otherwise.
            getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
            // Rebinds the rows so they reflect the new mode.
            adapter.notifyDataSetChanged();
        }
    }

    void exitSelectionMode() {
        if (selectionMode) {
            selectionMode = false;
            selectedNumbers.clear();
            selectedGroupIds.clear();
            selectAllHeader.setVisibility(View.GONE);
            getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
            adapter.notifyDataSetChanged();
        }
    }
}
