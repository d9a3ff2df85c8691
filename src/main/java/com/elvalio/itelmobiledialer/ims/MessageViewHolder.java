/*
 * Caches one conversations-tab row's views for rebinding, together with the number and group id
 * that row stands for.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The views of one conversations-tab row, kept as the row's tag, with the row's number and group. */
final class MessageViewHolder {
    TextView headerText, nameText, numberText, timeText, messageText, notificationText;
    CheckBox selectCheck;
    ImageView typeImage, contactImage;
    LinearLayout contentLayout, headerLayout;
    String number, groupId;
}
