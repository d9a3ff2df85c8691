/*
 * Holds one history row's views so they need not be looked up again when the row is rebound, along
 * with the group id the row stands for.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The views of one history row, kept as the row's tag. */
final class ImsHistoryViewHolder {
    TextView headerView, nameView, numberView, timeView, durationView, notificationView;
    CheckBox selectBox;
    ImageView typeIcon, contactImage;
    LinearLayout contentLayout, headerLayout;
    String groupId;
}
