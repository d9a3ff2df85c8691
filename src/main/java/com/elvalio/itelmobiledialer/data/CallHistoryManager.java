package com.elvalio.itelmobiledialer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ImageFileUtils;

/** The app's SQLite store "callhistory.db": chat and group messages, groups, friends with their presence. */
public final class CallHistoryManager {
    private static final String MESSAGE_COLUMNS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, messagecontent TEXT,"
            + " messagetype INTEGER, date INTEGER, deliverystatus INTEGER, readstatus INTEGER, callerid TEXT, groupid TEXT DEFAULT '')";
    private static CallHistoryManager instance;
    private final Context context;
    private final SQLiteDatabase db;

    private CallHistoryManager(Context context) {
        this.context = context;
        db = context.openOrCreateDatabase("callhistory.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS messages" + MESSAGE_COLUMNS);
        db.execSQL("CREATE TABLE IF NOT EXISTS groupmessages" + MESSAGE_COLUMNS);
        db.execSQL("CREATE TABLE IF NOT EXISTS groups (groupid TEXT PRIMARY KEY, groupname TEXT, members TEXT,"
                + " status INTEGER DEFAULT 0, role INTEGER DEFAULT 0, pichash TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS friends (number TEXT PRIMARY KEY, name TEXT, presencestate INTEGER DEFAULT 0,"
                + " presencenote TEXT DEFAULT '', onlinestatus INTEGER DEFAULT 0, pichash TEXT)");
    }

    public static synchronized CallHistoryManager getInstance(Context context) {
        if (instance == null)
            instance = new CallHistoryManager(context.getApplicationContext());
        return instance;
    }

    /** Releases the database connection. */
    public void release() {
        db.close();
    }

    /** Closes the store: the next getInstance opens it again. */
    public void close() {
        synchronized (CallHistoryManager.class) {
            if (instance == this)
                instance = null;
        }
    }

    /** A number the switch reports as a user of the service. */
    public void addBroadcastNumber(String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", ContactUtils.getContactName(context, number));
        db.insertWithOnConflict("friends", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updatePresence(String number, int state, String note, String picHash) {
        ContentValues values = new ContentValues();
        values.put("presencestate", state);
        values.put("presencenote", note);
        values.put("onlinestatus", state == 0 ? 0 : 1);
        values.put("pichash", picHash);
        if (db.update("friends", values, "number=?", new String[] { number }) == 0) {
            values.put("number", number);
            values.put("name", ContactUtils.getContactName(context, number));
            db.insert("friends", null, values);
        }
    }

    public int getOnlineStatus(String number) {
        return queryInt("SELECT onlinestatus FROM friends WHERE number=?", number);
    }

    /** 0 offline, 1 available, 2 busy, 3 away. */
    public int getPresence(String number) {
        return queryInt("SELECT presencestate FROM friends WHERE number=?", number);
    }

    /** The friends (users of the service) matching search, for the friend lists and people picker. */
    public Cursor getFriends(String search) {
        return db.rawQuery("SELECT rowid AS _id, * FROM friends WHERE number LIKE ?1 OR name LIKE ?1 ORDER BY name, number",
                new String[] { like(search) });
    }

    /** Whether the phonebook contact with this lookup key has a number of a user of the service. */
    public boolean isFreeCallContact(String lookup) {
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                Phone.LOOKUP_KEY + "=?", new String[] { lookup }, null);
        if (cursor == null)
            return false;
        try {
            while (cursor.moveToNext())
                if (queryInt("SELECT count(*) FROM friends WHERE number=?", formatNumber(cursor.getString(0))) > 0)
                    return true;
            return false;
        } finally {
            cursor.close();
        }
    }

    /** The number in the form the switch knows, relative to the user's own number. */
    public String formatNumber(String number) {
        return number == null ? null : ImageFileUtils.formatNumber(number,
                context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", ""));
    }

    public void insertMessage(ChatMessage message) {
        insert("messages", message);
    }

    public void insertGroupMessage(ChatMessage message) {
        insert("groupmessages", message);
    }

    /** A group event line (type 2) in the group's conversation. */
    public void addGroupInfoMessage(String user, String groupId, String text) {
        ChatMessage message = new ChatMessage();
        message.number = user;
        message.groupId = groupId;
        message.content = text;
        message.type = 2;
        message.date = System.currentTimeMillis();
        message.status = 200;
        message.readStatus = 1;
        message.callerId = "";
        insert("groupmessages", message);
    }

    /** Sets the delivery status the switch reported for message callerId sent to destination (number or group). */
    public void updateMessageStatus(String destination, int status, String callerId) {
        ContentValues values = new ContentValues();
        values.put("deliverystatus", status);
        String[] args = { destination, callerId };
        db.update("messages", values, "number=? AND callerid=?", args);
        db.update("groupmessages", values, "groupid=? AND callerid=?", args);
    }

    /** Outgoing messages to number that were not sent (-1) or failed (404). */
    public Cursor getFailedMessages(String number) {
        return db.rawQuery("SELECT * FROM messages WHERE number=? AND messagetype=0 AND deliverystatus IN (-1,404) ORDER BY _id",
                new String[] { number });
    }

    /** The newest limit messages of a conversation (groupId null: one-to-one), oldest first; they count as read. */
    public Cursor getMessages(String number, String groupId, int limit) {
        boolean group = groupId != null;
        String table = group ? "groupmessages" : "messages", where = group ? "groupid=?" : "number=?";
        String key = group ? groupId : number;
        ContentValues values = new ContentValues();
        values.put("readstatus", 1);
        db.update(table, values, where + " AND readstatus=0", new String[] { key });
        return db.rawQuery("SELECT * FROM (SELECT * FROM " + table + " WHERE " + where + " ORDER BY _id DESC LIMIT ?) ORDER BY _id",
                new String[] { key, "" + limit });
    }

    /**
     * The last message of each conversation, newest first: one-to-one rows have groupid NULL, group rows
     * their group id. search matches number, text or group name.
     */
    public Cursor getHistory(String search, int limit) {
        String cols = "SELECT _id, number, messagecontent, messagetype, date, deliverystatus, ";
        return db.rawQuery(cols + "NULL AS groupid FROM messages m WHERE _id=(SELECT max(_id) FROM messages WHERE number=m.number)"
                + " AND (number LIKE ?1 OR messagecontent LIKE ?1) UNION ALL " + cols
                + "groupid FROM groupmessages g WHERE _id=(SELECT max(_id) FROM groupmessages WHERE groupid=g.groupid)"
                + " AND (number LIKE ?1 OR messagecontent LIKE ?1 OR groupid IN (SELECT groupid FROM groups WHERE groupname LIKE ?1))"
                + " ORDER BY date DESC LIMIT ?2", new String[] { like(search), "" + limit });
    }

    public int getUnreadMessageCount(String number) {
        return queryInt("SELECT count(*) FROM messages WHERE number=? AND messagetype=1 AND readstatus=0", number);
    }

    public int getUnreadGroupMessageCount(String groupId) {
        return queryInt("SELECT count(*) FROM groupmessages WHERE groupid=? AND messagetype=1 AND readstatus=0", groupId);
    }

    /** Unread count shown on a history row. */
    public int getMessageCount(String number) {
        return getUnreadMessageCount(number);
    }

    public int getGroupMessageCount(String groupId) {
        return getUnreadGroupMessageCount(groupId);
    }

    /** Deletes the chat's message id (the chat passes its text). */
    public void deleteMessage(String content, Long id) {
        db.delete("messages", "messagecontent=? AND _id=?", new String[] { content, "" + id });
    }

    public void deleteGroupMessage(String groupId, Long id) {
        db.delete("groupmessages", "groupid=? AND _id=?", new String[] { groupId, "" + id });
    }

    /** Deletes the conversations in a comma list of group ids or numbers. */
    public void deleteMessages(String conversations) {
        for (String key : conversations.split(",")) {
            db.delete("groupmessages", "groupid=?", new String[] { key });
            db.delete("messages", "number=?", new String[] { key });
        }
    }

    public void deleteAllMessages() {
        db.delete("messages", null, null);
        db.delete("groupmessages", null, null);
    }

    public boolean groupExists(String groupId) {
        return queryInt("SELECT count(*) FROM groups WHERE groupid=?", groupId) > 0;
    }

    /** Adds the group or updates its name, members and membership status. */
    public void addGroup(String groupId, String name, String members, int status) {
        ContentValues values = new ContentValues();
        values.put("groupname", name);
        values.put("members", members);
        values.put("status", status);
        putGroup(groupId, values);
    }

    public void updateGroup(String groupId, String members, String name, int status, int role) {
        ContentValues values = new ContentValues();
        values.put("groupname", name);
        values.put("members", members);
        values.put("status", status);
        values.put("role", role);
        putGroup(groupId, values);
    }

    public String getGroupName(String groupId) {
        return queryString("SELECT groupname FROM groups WHERE groupid=?", groupId);
    }

    /** The members as numbers (stored comma-separated). */
    public String[] getGroupMembers(String groupId) {
        String members = queryString("SELECT members FROM groups WHERE groupid=?", groupId);
        return members == null || members.length() == 0 ? new String[0] : members.split(",");
    }

    public String getGroupPicHash(String groupId) {
        return queryString("SELECT pichash FROM groups WHERE groupid=?", groupId);
    }

    /** 1 when the user is the group's admin. */
    public int getAdminStatus(String groupId) {
        return queryInt("SELECT role FROM groups WHERE groupid=?", groupId);
    }

    /** 1 while the user is a member of the group. */
    public int getMembershipStatus(String groupId) {
        return queryInt("SELECT status FROM groups WHERE groupid=?", groupId);
    }

    private void putGroup(String groupId, ContentValues values) {
        if (db.update("groups", values, "groupid=?", new String[] { groupId }) == 0) {
            values.put("groupid", groupId);
            db.insert("groups", null, values);
        }
    }

    private void insert(String table, ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("number", message.number);
        values.put("messagecontent", message.content);
        values.put("messagetype", message.type);
        values.put("date", message.date);
        values.put("deliverystatus", message.status);
        values.put("readstatus", message.readStatus);
        values.put("callerid", message.callerId);
        values.put("groupid", message.groupId);
        db.insert(table, null, values);
    }

    private static String like(String search) {
        return "%" + (search == null ? "" : search) + "%";
    }

    /** First column of the first row, or null; a null key (no peer in a group chat) finds nothing. */
    private String queryString(String sql, String arg) {
        if (arg == null)
            return null;
        Cursor cursor = db.rawQuery(sql, new String[] { arg });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private int queryInt(String sql, String arg) {
        String value = queryString(sql, arg);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void setGroupPicHash(String groupId, String hash) {
        ContentValues values = new ContentValues();
        values.put("pichash", hash);
        db.update("groups", values, "groupid=?", new String[] { groupId });
    }
}
