/*
 * Hosts the messaging pages in a ViewPager under three text headers and a delete button. onCreate
 * creates the three fragments once and keeps them in an array that the pager adapter returns by
 * position. The two list fragments are also held in fields, so the delete button and
 * onMessagesDeleted can reach them directly. The static helpers show the delete button for the
 * first two pages and hide it for the third. Back is passed to the parent, so this activity must
 * run as a RootActivity tab.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.star_net.star_gold.R;

/** The messaging tab: history, conversations and status pages under three tab headers, with the delete button. */
public class IMSFragmentActivity extends FragmentActivity implements View.OnClickListener {
    TextView leftTab, middleTab, rightTab;
    ImsHistoryFragment historyFragment;
    ImsConversationFragment chatFragment;
    private ViewPager pager;
    private View deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_tabs);
        historyFragment = new ImsHistoryFragment();
        chatFragment = new ImsConversationFragment();
        // The array's order fixes the page numbers, which onClick relies on: 0 is history, 1 is
        // conversations and 2 is status.
        final Fragment[] pages = { historyFragment, chatFragment, new StatusChangeFragment() };
        pager = (ViewPager) findViewById(R.id.ims_pager);
        // A limit of 2 keeps all three pages alive, so both lists stay loaded and can be reloaded
        // after a delete even when they are not shown.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        pager.setOnPageChangeListener(new TabPageChangeListener(this));
        leftTab = (TextView) findViewById(R.id.left_tab);
        middleTab = (TextView) findViewById(R.id.middle_tab);
        rightTab = (TextView) findViewById(R.id.right_tab);
        deleteButton = findViewById(R.id.delete_ims_log);
        // One listener serves all four views, and onClick tells them apart by identity.
        for (View v : new View[] { leftTab, middleTab, rightTab, deleteButton })
            v.setOnClickListener(this);
    }

    /** A tab header shows its page; the delete button toggles the shown list's selection mode. */
    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            // Page 0 is the history list; any other page sends the request to the conversations
            // list.
            if (pager.getCurrentItem() == 0)
                historyFragment.enterSelectionMode();
            else
                chatFragment.enterSelectionMode();
        } else {
            // Any view that is neither the left nor the middle header maps to page 2.
            pager.setCurrentItem(v == leftTab ? 0 : v == middleTab ? 1 : 2);
        }
    }

    static void onLeftOrMiddleTabSelected(IMSFragmentActivity activity) {
        activity.deleteButton.setVisibility(View.VISIBLE);
    }

    static void onRightTabSelected(IMSFragmentActivity activity) {
        activity.deleteButton.setVisibility(View.GONE);
    }

    /** Reloads both lists after a delete. */
    void onMessagesDeleted() {
        // Restarting loader 0 of each fragment reruns its query, so both lists reflect the store
        // after the delete.
        historyFragment.getLoaderManager().restartLoader(0, null, historyFragment);
        chatFragment.getLoaderManager().restartLoader(0, null, chatFragment);
        Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show();
    }

    /**
     * getParent is the hosting RootActivity when this activity runs as a tab, and the cast fails
     * if it is started any other way.
     */
    @Override
    public void onBackPressed() {
        ((RootActivity) getParent()).handleBackPressed();
    }
}
