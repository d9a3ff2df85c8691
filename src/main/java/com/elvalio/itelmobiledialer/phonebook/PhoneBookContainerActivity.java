/*
 * Hosts the phone book list and routes contact detail requests and back presses. onCreate adds the
 * list fragment, and showDetails either updates an existing details fragment or swaps a new one
 * into the container on the back stack. onBackPressed and closeDetailsPanel first close the
 * details options panel, then pop the details page. Back presses that reach neither case go to the
 * parent RootActivity, so this activity must run inside one.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.star_net.star_gold.R;

public class PhoneBookContainerActivity extends FragmentActivity
    implements DetailsRequestListener
{
  private PhoneBookFrargment phoneBookFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_phone_book_container);

    // When the inflated layout has no fragment container, no list fragment is added and only the
    // title is hidden.
    if (findViewById(R.id.fragment_container) == null)
    {
      findViewById(R.id.title).setVisibility(View.GONE);
    }
    else if (savedInstanceState == null)
    {
      // Added only on a fresh start; after a restore the fragment manager brings back the earlier
      // fragment, and adding again would stack a second copy.
      phoneBookFragment = new PhoneBookFrargment();

      phoneBookFragment.setArguments(getIntent().getExtras());

      getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, phoneBookFragment).commit();
    }
  }

  @Override
  public final void showDetails(Bundle args)
  {
    ShowDetailsFragment existingFragment = (ShowDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);

    if (existingFragment != null)
    {
      existingFragment.updateContact(args);
    }
    else
    {
      ShowDetailsFragment newFragment = new ShowDetailsFragment();
      newFragment.setArguments(args);

      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

      transaction.replace(R.id.fragment_container, newFragment, "showDetailsFragment");

      // Placed on the back stack, so the default back action returns from the details page to the
      // list.
      transaction.addToBackStack(null);

      transaction.commit();
    }
  }

  @Override
  public void onBackPressed()
  {
    boolean isShowDetailsPageVisible;

    // Details count as visible when found either by the layout id or by the tag that showDetails
    // gives its replacement.
    if ((getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) == null) && (getSupportFragmentManager().findFragmentByTag("showDetailsFragment") == null)) {
      isShowDetailsPageVisible = false;
    } else {
      isShowDetailsPageVisible = true;
    }
    if (isShowDetailsPageVisible)
    {
      View optionsView = findViewById(R.id.show_options_layout);
      ListView phoneNoListView = (ListView)findViewById(R.id.phoneno);

      if (optionsView != null)
      {
        if (optionsView.getVisibility() == View.VISIBLE) {
          optionsView.setVisibility(View.GONE);
          phoneNoListView.setClickable(true);
          return;
        }

        super.onBackPressed();
        return;
      }
    }

    ((RootActivity)getParent()).handleBackPressed();
  }

  /**
   * Uses the same two-step close as onBackPressed but never hands off to RootActivity, so it does
   * nothing when no details page or options view is found.
   */
  public final void closeDetailsPanel()
  {
    boolean isShowDetailsPageVisible;

    if ((getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) == null) && (getSupportFragmentManager().findFragmentByTag("showDetailsFragment") == null))
      isShowDetailsPageVisible = false;
    else {
      isShowDetailsPageVisible = true;
    }

    if (isShowDetailsPageVisible)
    {
      View optionsView = findViewById(R.id.show_options_layout);
      ListView phoneNoListView = (ListView)findViewById(R.id.phoneno);

      if (optionsView != null)
      {
        if (optionsView.getVisibility() == View.VISIBLE) {
          optionsView.setVisibility(View.GONE);
          phoneNoListView.setClickable(true);
        }
        else {
          super.onBackPressed();
        }
      }
    }
  }
}
