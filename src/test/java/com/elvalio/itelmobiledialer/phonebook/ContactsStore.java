/*
 * Serves a small phone book from an in-memory SQLite database, registered under the contacts
 * authority so the app's contact queries reach it. add fills the contacts and data tables. query
 * maps each content URI path onto a table and a WHERE clause, ANDed with the caller's own
 * selection.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone's contacts for tests: an in-memory provider answering the ContactsContract queries the app makes. */
public final class ContactsStore extends ContentProvider {
    /**
     * In-memory database; each provider instance has its own.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    public static ContactsStore install() {
        // Must run before the app reads contacts; the provider is returned so tests can add to it.
        return Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT, photo_id INT,"
                + " starred INT, has_phone_number INT, photo_uri TEXT, data15 BLOB)");
        db.execSQL("CREATE TABLE data(contact_id INT, mimetype TEXT, data1 TEXT, lookup TEXT)");
        // One row per data row, emails included, with data1 exposed as number.
        db.execSQL("CREATE VIEW phone_lookup AS SELECT contacts.*, data1 AS number FROM contacts JOIN data ON contact_id=contacts._id");
        return true;
    }

    /** Adds a contact (number, email, photo may be null); returns its id. */
    public long add(String name, String number, String email, byte[] photo, boolean starred) {
        // The lookup key is "key-" + name. photo_id is 1 only when a photo is given, and the photo
        // is stored in data15. has_phone_number is 1 only with a number.
        db.execSQL("INSERT INTO contacts VALUES(NULL,?,?,?,?,?,NULL,?)", new Object[] { name, "key-" + name,
                photo == null ? null : 1, starred ? 1 : 0, number == null ? 0 : 1, photo });
        for (String[] row : new String[][] { { "phones", number }, { "emails", email } })
            if (row[1] != null)
                db.execSQL("INSERT INTO data SELECT max(_id),?,?,? FROM contacts", new Object[] { row[0], row[1], "key-" + name });
        return DatabaseUtils.longForQuery(db, "SELECT max(_id) FROM contacts", null);
    }

    /** contacts[/filter/name | /lookup/key | /id[/photo]], phone_lookup/number, data/phones|emails; else none. */
    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        List<String> segments = uri.getPathSegments();
        String table = segments.get(0), key = segments.size() > 1 ? segments.get(1) : null, where = "0";
        // The caller's args come first and the path value is appended last, matching the order of
        // the caller's selection followed by the path clause.
        List<String> whereArgs = new ArrayList<String>(Arrays.asList(args == null ? new String[0] : args));
        if (table.equals("contacts") && key != null) {
            where = key.equals("filter") ? "display_name LIKE ?" : key.equals("lookup") ? "lookup=?" : "_id=?";
            whereArgs.add(key.equals("filter") ? segments.get(2) + "%" : key.equals("lookup") ? segments.get(2) : key);
        } else if (table.equals("phone_lookup") || table.equals("data")) {
            where = table.equals("data") ? "mimetype=?" : "number=?";
            whereArgs.add(key);
        } else if (table.equals("contacts")) {
            where = "1";
        } else {
            // Unknown paths query contacts with WHERE 0, giving an empty cursor with the asked
            // columns.
            table = "contacts";
        }
        return db.query(table, columns, selection == null ? where : "(" + selection + ") AND " + where,
                whereArgs.toArray(new String[0]), null, null, sort);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates go to contacts whatever the URI.
        return db.update("contacts", values, selection, args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
