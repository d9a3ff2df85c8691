/*
 * Per-row cache of views plus the contact id that the checkbox listener reads back from the row's
 * tag.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/** The views and contact id of one invite row, kept as the row's tag. */
final class ContactViewHolder {
	long contactId;
	TextView name;
	CheckBox inviteCheck;
	ImageView photo;
	View row;
	boolean sectionStart;
}
