/*
 * Builds the tabbed phone book: a ViewPager whose pages are contacts, then IMS friends only when
 * the STUN info enables IM, then favourites, with tab views that jump to pages. The order in which
 * fragments are added fixes each page's index. With IM off there are only two pages, and
 * favourites sits at 1 instead of 2. While a details fragment is showing, onTabPageSelected calls
 * clearSelection on another page.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;

public class PhoneBookFrargment extends Fragment
    implements View.OnClickListener, OnContactClickedListener
{
  private PhoneBookPagerAdapter pagerAdapter;
  private ViewPager viewPager;

  private ContactsFragment contactsFragment;
  private FavouriteFragment favouritesFragment;
  private ImsFriendsFragment subscribedNumbersFragment;

  TextView allTab;
  TextView favouritesTab;
  TextView subscribedNumbersTab;
  View rootView;

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.phonebook_main, container, false);

    viewPager = ((ViewPager)rootView.findViewById(R.id.viewPager));
    ArrayList fragments = new ArrayList();

    contactsFragment = new ContactsFragment();
    favouritesFragment = new FavouriteFragment();

    allTab = ((TextView)rootView.findViewById(R.id.all_tab));
    subscribedNumbersTab = ((TextView)rootView.findViewById(R.id.subscribed_numbers_tab));
    favouritesTab = ((TextView)rootView.findViewById(R.id.favourites_tab));

    fragments.add(contactsFragment);

    if (SIPProvider.getStunInfo().IM) {
      subscribedNumbersFragment = new ImsFriendsFragment();
      fragments.add(subscribedNumbersFragment);
    }
    else {
      // The tab is hidden because its page was never added to the pager.
      subscribedNumbersTab.setVisibility(View.GONE);
    }
    fragments.add(favouritesFragment);

    pagerAdapter = new PhoneBookPagerAdapter(this, fragments);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setCurrentItem(0);

    allTab.setOnClickListener(this);
    subscribedNumbersTab.setOnClickListener(this);
    favouritesTab.setOnClickListener(this);

    // A limit of 2 keeps every page of a two- or three-page pager alive from any position, so page
    // fragments are not destroyed while swiping.
    viewPager.setOffscreenPageLimit(2);
    // Page 0 is shown first, so the all tab gets the selected background and white text up front.
    allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
    allTab.setTextColor(getResources().getColor(R.color.white));

    viewPager.setOnPageChangeListener(new PageChangeListener(this));
    return rootView;
  }

  @Override
  public void onClick(View v)
  {
    Log.v("Tab id", "" + v.getId());

    // Each tab id maps to a fixed page index: all 0, subscribed numbers 1, favourites 2.
    switch (v.getId())
    {
      case R.id.all_tab:
        viewPager.setCurrentItem(0);
        break;
      case R.id.favourites_tab:
        viewPager.setCurrentItem(2);
        break;
      case R.id.subscribed_numbers_tab:
        viewPager.setCurrentItem(1);
    }
  }

  @Override
  public final void onTabPageSelected(int tabIndex) {
    // Only acts while a fragment sits under the showdetails_fragment id; otherwise no selection is
    // touched.
    ShowDetailsFragment showDetailsFragment = (ShowDetailsFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);

    if (showDetailsFragment != null) {
      // Arriving at index 1 clears the last page, and arriving at index 2 clears the contacts page
      // at index 0; other indexes do nothing.
      if (tabIndex == 1) {
        Log.d("Jdoe", "From Contact View");
        // the favourites are the last page, after the friends when messaging is on
        ((FavouriteFragment)pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCount() - 1)).clearSelection();
      } else if (tabIndex == 2) {
        Log.d("Jdoe", "From Show Fav");
        ((ContactsFragment)pagerAdapter.instantiateItem(viewPager, 0)).clearSelection();
      }
    }
  }
}
