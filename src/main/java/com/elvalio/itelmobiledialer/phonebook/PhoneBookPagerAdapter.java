/*
 * Supplies the phonebook pager with a fixed list of fragments, page order following list order.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** The phonebook's pages (contacts, friends when messaging is on, favourites) as child fragments. */
final class PhoneBookPagerAdapter extends FragmentPagerAdapter {
    final PhoneBookFrargment fragment;
    private final ArrayList pages;

    PhoneBookPagerAdapter(PhoneBookFrargment fragment, ArrayList pages) {
        // Uses the host fragment's child manager, as these pages live inside PhoneBookFrargment.
        super(fragment.getChildFragmentManager());
        this.fragment = fragment;
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        // The list must hold Fragment objects, since each item is cast on use.
        return (Fragment) pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
