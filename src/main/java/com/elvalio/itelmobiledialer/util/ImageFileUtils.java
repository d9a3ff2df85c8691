/*
 * Static helpers for several small jobs: a camera target file in the public pictures folder,
 * normalising a dialled number to international digits, measuring a chat panel, joining strings,
 * and checking the active network's connectivity and type.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.File;
import java.io.IOException;

/** File, number and network helpers for the chat screens and the service. */
public final class ImageFileUtils {
    /** A new empty JPEG file in the pictures folder for the camera to write into. */
    public static File createImageFile() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the folder when it is missing, because createTempFile needs it to exist.
        dir.mkdirs();
        // createTempFile adds a random part between prefix and suffix, so names stay unique even
        // within the same millisecond.
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
    }

    /**
     * The number as digits in full international form: a leading "00" is dropped, and a national "0"
     * is replaced by the country code taken from ownNumber, the user's own number.
     */
    public static String formatNumber(String number, String ownNumber) {
        // All non-digits are removed first, so "+44 (20) 1234" becomes "44201234".
        String digits = number.replaceAll("\\D", "");
        if (digits.startsWith("00"))
            return digits.substring(2);
        // This rests on the national number and ownNumber differing only by the country code in
        // front. With ownNumber "8801712345678" (13 digits) and "01812345678" (11), the first
        // 13-11+1 = 3 digits, "880", are kept, giving "8801812345678". A number at least as long
        // as ownNumber is returned as it is.
        if (digits.startsWith("0") && ownNumber.length() > digits.length())
            return ownNumber.substring(0, ownNumber.length() - digits.length() + 1) + digits.substring(1);
        return digits;
    }

    /** Height of the chat's group options panel, measured unconstrained. */
    public static int getPanelHeight(Activity activity) {
        View panel = activity.findViewById(R.id.include_options_layout);
        // 0 is MeasureSpec.UNSPECIFIED for both sides, so the result is the panel's natural
        // height, even before layout.
        panel.measure(0, 0);
        return panel.getMeasuredHeight();
    }

    public static String join(String separator, String[] parts) {
        return TextUtils.join(separator, parts);
    }

    public static boolean isNetworkAvailable(Context context) {
        return connected(context, -1);
    }

    public static boolean isWifiConnected(Context context) {
        return connected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileDataConnected(Context context) {
        return connected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /** Whether the active network is connected and, unless type is -1, of that type. */
    private static boolean connected(Context context, int type) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network gives null and therefore false; a type of -1 accepts any network type.
        return info != null && info.isConnected() && (type == -1 || info.getType() == type);
    }
}
