/*
 * Shows the message history list with a search box, a create-group button and a selection mode for
 * deleting conversations. Rows come from ImsHistoryCursorLoader under loader id 0, started in
 * onCreate; the list, adapter and scroll listener are set up in onActivityCreated, after
 * onCreateView has inflated the layout they look up. ImsHistoryAdapter reads and writes this
 * fragment's package fields for paging, scroll position and selection, and it restarts the loader
 * when the last row is bound. The take-action button deletes the chosen conversations and then
 * tells the host IMSFragmentActivity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;

public class ImsHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    // Header and edit options related component
    EditText searchText;
    private LinearLayout selectAllHeader;
    CheckBox selectAllCheckBox;

    // Main content ImsHistory related
    final int pageSize = 50;
    /**
     * Row count compared across loads; lastTotalCount holds the value seen at the previous
     * finished load.
     */
    int totalCount = 0;
    private int lastTotalCount = 0;
    private ViewGroup rootView = null;
    private com.elvalio.itelmobiledialer.util.EndlessScrollListener scrollListener;
    private Handler handler = null;
    ListView historyList;
    CursorAdapter historyAdapter;
    Bundle savedState = null;
    int firstVisiblePosition = 0;
    int scrollOffset = 0;

    /**
     * Set when a load brings no change in totalCount; the adapter then stops asking for more
     * pages.
     */
    boolean reachedEnd = false;
    private int loadGeneration = 1;

    String searchQuery;
    private boolean isLoading;
    /**
     * Read by enterSelectionMode to refuse selection on an empty history.
     */
    Cursor cursor = null;
    /**
     * Keys of checked rows, group ids or numbers, in the form the adapter compares them; joined
     * with commas for deletion.
     */
    ArrayList selectedIds = null;
    boolean selectionMode = false;


    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        historyAdapter.swapCursor((Cursor) cursor);
        // Example: if a first load leaves totalCount at 50, lastTotalCount 0 differs, so the
        // scroll is restored and 50 is stored; a later load still at 50 sets reachedEnd.
        // loadGeneration counts the loads that changed the total.
        if (totalCount != lastTotalCount) {
            historyList.setSelectionFromTop(firstVisiblePosition, scrollOffset);
            lastTotalCount = totalCount;
            loadGeneration += 1;
            reachedEnd = false;
        } else {
            reachedEnd = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.ims_history_layout, null);

        searchText = (EditText) rootView.findViewById(R.id.searchText);

        searchText
                .addTextChangedListener(new SearchTextWatcher(this));

        ImageButton createGroupButton = (ImageButton) rootView.findViewById(R.id.create_group_button);
        createGroupButton.setOnClickListener(new CreateGroupClickListener(this));

        Button takeAction = (Button) rootView.findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);

        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);

        // A new list on each view creation, so selections do not outlive the view.
        selectedIds = new ArrayList();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the adapter, which passes it to getLayoutInflater when building rows.
        savedState = savedInstanceState;
        // Initialize the loader
        getLoaderManager().initLoader(0, null, this); // loader ID
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        handler = new Handler();
        historyList = (ListView) rootView.findViewById(R.id.ims_history);

        historyAdapter = new ImsHistoryAdapter(this);
        scrollListener = new com.elvalio.itelmobiledialer.util.EndlessScrollListener(historyAdapter);
        historyList.setOnScrollListener(scrollListener);
        historyList.setAdapter(historyAdapter);
        selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the screen drops selection mode and hides the keyboard.
        exitSelectionMode();
        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Create the Cursor loader
        return new ImsHistoryCursorLoader(this, getActivity());
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor so the adapter holds no reference to the reset loader's data.
        historyAdapter.swapCursor(null);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hiding uses the search box's window token, so searchText must already be inflated.
        inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 returns picked numbers and a group name; they go on, the numbers as a
        // String array, to SendMessageActivity with create_group set. A cancel shows a toast, and
        // other result codes do nothing.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> selectedNumbers = data
                        .getStringArrayListExtra("selectednumbers");
                String groupName = data.getStringExtra("groupname");
                Log.d("MobileDialer", "Selected numbers " + selectedNumbers);

                Intent intent = new Intent(getActivity(), SendMessageActivity.class);
                intent.putExtra("selectednumbers",
                        selectedNumbers
                                .toArray(new String[selectedNumbers.size()]));
                intent.putExtra("groupname", groupName);
                intent.putExtra("create_group", true);
                startActivity(intent);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(),
                        R.string.selection_cancelled, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_action:
                // Joins the selected keys with commas, for example "A" and "B" give "A,B"; an
                // empty selection gives an empty string.
                String conditions = "";
                for(int i=0;i<selectedIds.size();i++){
                    if(conditions.length()==0){
                        conditions = conditions+selectedIds.get(i);
                    }
                    else{
                        conditions = conditions+","+selectedIds.get(i);
                    }
                }

                // A checked select-all box deletes every message, whatever selectedIds holds.
                if(selectAllCheckBox.isChecked()){
                    CallHistoryManager.getInstance(getActivity()).deleteAllMessages();
                }
                else{
                    CallHistoryManager.getInstance(getActivity()).deleteMessages(conditions);
                }

                ((IMSFragmentActivity) getActivity()).onMessagesDeleted();
                exitSelectionMode();
                break;
        }
    }

    /*
    * Selection Mode
    * */
    public void enterSelectionMode() {

        // Works as a toggle: a call while selecting leaves selection mode. With an empty cursor it
        // does nothing.
        if (!selectionMode) {
            if (cursor.getCount() == 0) {
                return;
            }
            selectionMode = true;
            selectAllHeader.setVisibility(View.VISIBLE);
            selectAllCheckBox.setChecked(false);
            // The activity's delete button shows the delete icon while selecting and the
            // menu-delete icon otherwise.
            getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
            historyAdapter.notifyDataSetChanged();
        } else {
            exitSelectionMode();
        }
    }

    public void exitSelectionMode() {
        // Does nothing outside selection mode; notifyDataSetChanged rebinds the rows so the
        // adapter hides and unchecks their boxes.
        if (selectionMode) {
            selectionMode = false;
            selectAllHeader.setVisibility(View.GONE);
            getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
            historyAdapter.notifyDataSetChanged();
        }

    }
}
