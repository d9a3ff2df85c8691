/*
 * Manages profile pictures kept as JPEG files under the app's files/pics directory, named by
 * number, or "own" for the user. loadImage shows a cached or local picture at once. The first time
 * a number is seen, or on refresh, it also downloads that number's picture from the SIP provider's
 * base URL on a background thread, then updates the cache and the view on the main thread.
 * uploadProfileImage scales and compresses a chosen picture, posts it with basic authentication,
 * and on HTTP 200 keeps the same bytes as the own picture. All decoding goes through
 * decodeScaledBitmap, which reads the bounds first to pick a power-of-two sample size.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/** Profile pictures: the own one is uploaded to the switch's store, others' fetched from it into files/pics. */
public final class ProfileImageHelper {
    final Activity activity;
    /**
     * Maps a number to its decoded picture. It is written only on the main thread, and a null
     * value is kept too, so containsKey still stops a repeat download.
     */
    private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public ProfileImageHelper(Activity activity) {
        this.activity = activity;
    }

    /** The stored picture of number, or the user's own when number is null. */
    public static File getProfileImageFile(Context context, String number) {
        File dir = new File(context.getFilesDir(), "pics");
        // Created on every call, so callers can write the returned file straight away.
        dir.mkdirs();
        // For example, number "1234" maps to pics/1234.jpg.
        return new File(dir, (number == null ? "own" : number) + ".jpg");
    }

    /** Decodes path, halved while it stays at least height x width (0 keeps full size); null if no image. */
    public static Bitmap decodeScaledBitmap(String path, int height, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Each doubling must leave both sides at least the requested size. A 4000 x 3000 picture
        // asked for 256 x 256 stops at 8, because 16 would leave 187 rows, giving about 500 x 375.
        while (height > 0 && width > 0 && options.outHeight / (options.inSampleSize * 2) >= height
                && options.outWidth / (options.inSampleSize * 2) >= width)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        // Returns null when the file does not decode as an image.
        return BitmapFactory.decodeFile(path, options);
    }

    /** The number's fetched profile picture, else its contact photo, else null. */
    public static Bitmap loadContactImage(Context context, String number, int width, int height) {
        Bitmap bitmap = decodeScaledBitmap(getProfileImageFile(context, number).getPath(), height, width);
        // The contact photo is used only when no fetched file decodes.
        return bitmap != null ? bitmap : ContactUtils.getContactImage(context, number);
    }

    /** Shows number's picture on view; a first sight or refresh also fetches it from the store. */
    void loadImage(final String number, final ImageView view, boolean refresh) {
        // The tag lets the late download paint this view only if it still shows the same number
        // after being reused.
        view.setTag(number);
        final String url = SIPProvider.getInstance().profilePictureBaseUrl + number;
        if (refresh || !cache.containsKey(number)) {
            // The local picture is cached at once, so the view shows something before the download
            // finishes.
            cache.put(number, loadContactImage(activity, number, 96, 96));
            new Thread() {
                public void run() {
                    try {
                        // The downloaded bytes overwrite the number's file, which loadContactImage
                        // then decodes.
                        copy(new URL(url).openStream(), new FileOutputStream(getProfileImageFile(activity, number)));
                    } catch (IOException e) {
                        return; // no picture stored for number
                    }
                    // The cache and the view are touched only on the main thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            cache.put(number, loadContactImage(activity, number, 96, 96));
                            if (number.equals(view.getTag()))
                                view.setImageBitmap(cache.get(number));
                        }
                    });
                }
            }.start();
        }
        Bitmap bitmap = cache.get(number);
        if (bitmap == null)
            view.setImageResource(R.drawable.pic_phonebook_no_image);
        else
            view.setImageBitmap(bitmap);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream, writing only the bytes each read returned.
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        out.close();
        in.close();
    }

    /** Posts the picture at path, scaled to about 256 px, to baseUrl + user; once stored it is kept and "uploadComplete" sent. */
    public void uploadProfileImage(final String baseUrl, final ImageView view, final String user, final String password,
            final String path) {
        new Thread() {
            public void run() {
                // Scaled so both sides stay at least 256, then compressed at JPEG quality 90.
                final Bitmap bitmap = decodeScaledBitmap(path, 256, 256);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                boolean stored = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + user).openConnection();
                    connection.setDoOutput(true);
                    // Basic authentication built from user and password, Base64-encoded without
                    // line breaks.
                    connection.setRequestProperty("Authorization",
                            "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
                    connection.getOutputStream().write(jpeg.toByteArray());
                    // Only a 200 response counts as stored; any other code, or an IOException,
                    // reports failure.
                    stored = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    // The exact bytes that were sent become the own picture file, so the local
                    // copy matches the stored one.
                    if (stored)
                        copy(new ByteArrayInputStream(jpeg.toByteArray()),
                                new FileOutputStream(getProfileImageFile(activity, null)));
                } catch (IOException e) {
                    stored = false;
                }
                final boolean ok = stored;
                // The result is reported on the main thread: a local "uploadComplete" broadcast on
                // success, a toast otherwise.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (ok)
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("uploadComplete"));
                        else
                            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }
}
