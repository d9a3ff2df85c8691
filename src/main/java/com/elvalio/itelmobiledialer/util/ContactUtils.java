/*
 * Reads the device's contacts through ContentResolver queries. Lookups by number go through
 * byNumber, which builds a PhoneLookup filter URI. Most single values come from first, which asks
 * for one column and returns the first row's value or null. The photo loaders open the provider's
 * photo stream, and decode turns it into a Bitmap. Each method returns null, false or an empty
 * list when nothing matches, so callers must check for that.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Looks contacts, their names, numbers and photos up in the phone's ContactsContract provider. */
public final class ContactUtils {
    /** The saved contact name for number, or null. */
    public static String getContactName(Context context, String number) {
        // The provider does the PhoneLookup matching, not a string comparison here.
        return first(context, byNumber(number), PhoneLookup.DISPLAY_NAME, null, null);
    }

    public static String getDisplayName(Context context, String number) {
        return getContactName(context, number);
    }

    public static Uri getPhotoUri(Context context, String number) {
        // The provider's PHOTO_URI string is parsed into a Uri; a contact without a photo yields
        // null.
        return uri(first(context, byNumber(number), PhoneLookup.PHOTO_URI, null, null));
    }

    /** Thumbnail of the contact saved with number, or null. */
    public static Bitmap getContactPhoto(Context context, String number) {
        // The PhoneLookup _ID is the contact's id, which is what loadContactPhotoLegacy expects.
        String id = first(context, byNumber(number), PhoneLookup._ID, null, null);
        // A number with no contact yields null without opening any stream; otherwise Long.valueOf
        // parses the id string.
        return id == null ? null : loadContactPhotoLegacy(context, Long.valueOf(id));
    }

    public static Bitmap getContactImage(Context context, String number) {
        return getContactPhoto(context, number);
    }

    public static Uri getContactPhotoUri(Context context, long contactId) {
        return uri(first(context, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), Contacts.PHOTO_URI, null, null));
    }

    /** Photo of the device owner's profile, or null. */
    public static Uri getOwnerPhotoUri(Context context) {
        return uri(first(context, Profile.CONTENT_URI, Profile.PHOTO_URI, null, null));
    }

    /** The contact's phone numbers (Strings). */
    public static ArrayList<String> getPhoneNumbers(Context context, String contactId) {
        // Every row is collected, so a contact with three numbers gives a list of three, in the
        // provider's order.
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                Phone.CONTACT_ID + "=?", new String[] { contactId }, null);
        // A null cursor leaves the list empty; the cursor is closed once all rows are read.
        if (cursor != null) {
            while (cursor.moveToNext())
                numbers.add(cursor.getString(0));
            cursor.close();
        }
        return numbers;
    }

    /** Whether the contact is starred. */
    public static boolean isFavourite(Context context, String contactId) {
        // STARRED reads "1" for a starred contact; no row, or any other value, gives false.
        return "1".equals(first(context, Contacts.CONTENT_URI, Contacts.STARRED, Contacts._ID + "=?", contactId));
    }

    /** The contact's photo, the large one when there is one. */
    public static Bitmap loadContactPhoto(Context context, Long contactId) {
        // The true argument asks for the high-resolution photo, which falls back to the thumbnail
        // when there is none.
        return decode(Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), true));
    }

    /** The contact's thumbnail. */
    public static Bitmap loadContactPhotoLegacy(Context context, Long contactId) {
        return decode(Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
    }

    public static Bitmap loadPhotoByLookup(Context context, String lookupKey) {
        // lookupContact turns the lookup key into the contact's current URI, or null when no
        // contact matches it.
        Uri contact = Contacts.lookupContact(context.getContentResolver(),
                Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey));
        // A key that matches no contact gives null without opening a stream.
        return contact == null ? null : decode(Contacts.openContactPhotoInputStream(context.getContentResolver(), contact));
    }

    private static Uri byNumber(String number) {
        // Uri.encode escapes characters such as '+', '#' and spaces, so the number stays one path
        // segment.
        return Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    }

    private static Uri uri(String value) {
        return value == null ? null : Uri.parse(value);
    }

    /** First column of the query's first row, or null. */
    static String first(Context context, Uri uri, String column, String selection, String arg) {
        // A null arg sends no selection arguments, which fits the callers that rely on the URI
        // alone and pass no selection.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, selection,
                arg == null ? null : new String[] { arg }, null);
        if (cursor == null)
            return null;
        try {
            // Only the first row counts, and an empty result gives null. The finally block closes
            // the cursor on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static Bitmap decode(InputStream in) {
        if (in == null)
            return null;
        // The stream is closed on return or error. decodeStream gives null for data it cannot
        // decode, and an IOException also gives null.
        try (InputStream stream = in) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }
}
