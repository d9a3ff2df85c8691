/*
 * Kept as a row's tag, so a reused row finds its views without searching for them again.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of one favourite row, kept as the row's tag. */
final class ContactRowHolder {
    TextView nameView;
    ImageView freeCallIcon, contactImage;
}
