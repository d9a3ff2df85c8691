/*
 * Keeps a row's views so that binding a recycled row needs no further findViewById lookups.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of one people-picker row, kept as the row's tag. */
final class ContactViewHolder {
    TextView nameText, statusText, notificationText;
    ImageView stateImage, contactImage;
    CheckBox selectCheck;
}
