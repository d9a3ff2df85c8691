/*
 * A number list for the details fragment that reuses PhoneNumberAdapter's rows and replaces its
 * click handling so the fragment's pane, not an activity, is updated.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;

/** The details pane's numbers; a tap picks the number and shows the call, SMS and chat options. */
final class DetailsAdapter extends PhoneNumberAdapter {
    final ShowDetailsFragment fragment;

    DetailsAdapter(ShowDetailsFragment fragment, Context context, ArrayList numbers) {
        // No activity is passed, so the inherited onClick, which uses one, must stay overridden.
        super(null, context, numbers);
        this.fragment = fragment;
    }

    @Override
    public void onClick(View row) {
        // Saves the tapped number in the fragment for the call, SMS and chat options.
        fragment.phoneNumber = ((TextView) row).getText().toString();
        View pane = fragment.getView();
        pane.findViewById(R.id.show_options_layout).setVisibility(View.VISIBLE);
        // Disables further taps on the number list while the options are showing.
        pane.findViewById(R.id.phoneno).setClickable(false);
    }
}
