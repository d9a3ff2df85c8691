/*
 * Highlights the phonebook tab that matches the pager's shown page. A hidden friends tab shifts
 * the favourites page's position from 2 to 1.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

/** Marks the phonebook tab of the shown page: selected background and white text. */
final class PageChangeListener implements ViewPager.OnPageChangeListener {
    /**
     * Indexed by tab: 0 is all, 1 is friends and 2 is favourites, in the order of the tabs array
     * below.
     */
    private static final int[] PLAIN = { R.drawable.viewpager_tab_background_left,
            R.drawable.viewpager_tab_background_middle, R.drawable.viewpager_tab_background_right };
    private static final int[] SELECTED = { R.drawable.viewpager_tab_background_left_selected,
            R.drawable.viewpager_tab_background_middle_selected, R.drawable.viewpager_tab_background_right_selected };
    final PhoneBookFrargment fragment;

    PageChangeListener(PhoneBookFrargment fragment) {
        this.fragment = fragment;
    }

    public void onPageSelected(int position) {
        TextView[] tabs = { fragment.allTab, fragment.subscribedNumbersTab, fragment.favouritesTab };
        // Without the friends page, page 1 is the favourites.
        int selected = position == 1 && tabs[1].getVisibility() != View.VISIBLE ? 2 : position;
        // Each pass resets every tab, so only the selected one keeps the selected background and
        // white text.
        for (int i = 0; i < 3; i++) {
            tabs[i].setBackgroundResource(i == selected ? SELECTED[i] : PLAIN[i]);
            tabs[i].setTextColor(fragment.getResources().getColor(i == selected ? R.color.white : android.R.color.black));
        }
    }

    /**
     * Scroll progress is not needed; only the final selection changes the tabs.
     */
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }
}
