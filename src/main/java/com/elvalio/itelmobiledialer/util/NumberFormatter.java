/*
 * Reads the user's own number from the shared preferences, using an empty string when none is
 * stored, and returns ImageFileUtils.formatNumber's result for it and the dialled number
 * unchanged.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

/** Makes the number dialled over the phone network for a call-through call. */
public final class NumberFormatter {
    /** The number in full international digits, completed from the user's own number (prefs "username"). */
    public static String format(String number, SharedPreferences prefs) {
        return ImageFileUtils.formatNumber(number, prefs.getString("username", ""));
    }
}
