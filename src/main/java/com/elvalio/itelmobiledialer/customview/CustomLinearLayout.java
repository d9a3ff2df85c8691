package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** The contacts' side index: one letter per section, spread evenly down the strip. */
public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** {initial, first row} for each initial of column in the cursor's order; the cursor's position is kept. */
    public static ArrayList<Object[]> createSectionIndex(Cursor cursor, String column) {
        ArrayList<Object[]> index = new ArrayList<Object[]>();
        int position = cursor.getPosition(), nameColumn = cursor.getColumnIndex(column);
        String last = null;
        for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
            String initial = cursor.getString(nameColumn).substring(0, 1).toUpperCase();
            if (!initial.equals(last))
                index.add(new Object[] { initial, cursor.getPosition() });
            last = initial;
        }
        cursor.moveToPosition(position);
        return index;
    }

    public void setSectionIndex(ArrayList<Object[]> index) {
        removeAllViews();
        for (Object[] section : index) {
            TextView letter = new TextView(getContext());
            letter.setText((String) section[0]);
            letter.setGravity(Gravity.CENTER);
            addView(letter, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }
}
