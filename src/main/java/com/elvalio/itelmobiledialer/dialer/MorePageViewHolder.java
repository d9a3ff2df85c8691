/*
 * Cached views of one grid cell, plus the intent the click listener reads back.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views and action of one more page cell, kept as the cell's tag.
 */
final class MorePageViewHolder
{
	ImageView icon;
	TextView label;
	Intent action;
}
