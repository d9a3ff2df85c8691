/*
 * Backs the details screen's number list with plain text rows. A tap stores the number in
 * ShowDetailsActivity and opens its options.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** The details screen's numbers; a tap picks the number and shows the call, SMS and chat options. */
class PhoneNumberAdapter extends BaseAdapter implements View.OnClickListener {
    final ShowDetailsActivity activity;
    private final Context context;
    private final ArrayList numbers;

    /**
     * DetailsAdapter passes a null activity here and replaces onClick, the only method that uses
     * it.
     */
    PhoneNumberAdapter(ShowDetailsActivity activity, Context context, ArrayList numbers) {
        this.activity = activity;
        this.context = context;
        this.numbers = numbers;
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, as numbers have no other key.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Reuses a recycled row when given one; otherwise it inflates the platform's single-text
        // layout, which is a TextView itself.
        if (row == null)
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) row).setText((String) numbers.get(position));
        // The listener is set on every bind, so reused rows keep it.
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View row) {
        // The row's text is the number, so it is read back from the view.
        activity.phoneNumber = ((TextView) row).getText().toString();
        activity.optionsLayout.setVisibility(View.VISIBLE);
        // Stops the number list from taking further taps while the options are showing.
        activity.phoneNumberList.setClickable(false);
    }
}
