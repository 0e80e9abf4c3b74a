/*
 * Persists chat messages in one SQLite table and reads them back. The singleton registers itself
 * with DatabaseManager, which calls create() to build the table and its index. add() writes a row
 * and returns its id, list() and listChats() return cursors, and the update and remove methods
 * change rows by that id. The static getters decode one column of a cursor's current row: 0/1
 * integers become booleans, millisecond longs become Dates, micro-degree integers become a
 * GeoPoint and a stored name becomes a ChatAction.
 */
package ru.vl.chat.com.xabber.android.data.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;
import java.util.Date;

import ru.vl.chat.com.xabber.android.data.DatabaseManager;
import ru.vl.chat.com.xabber.android.data.entity.AbstractAccountTable;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

/**
 * Stores the messages of all chats, one row per message.
 */
public class MessageTable extends AbstractAccountTable {
    private static final String NAME = "messages";
    /**
     * Every column a message row has. list() returns these, so each static getter below finds its
     * column in a cursor from list().
     */
    private static final String[] PROJECTION = new String[] {Fields._ID, Fields.ACCOUNT, Fields.USER,
            Fields.TAG, Fields.RESOURCE, Fields.TEXT, Fields.PHOTO_URL, Fields.PHOTO_PATH, Fields.LAT_E6,
            Fields.LON_E6, Fields.ACTION, Fields.TIMESTAMP, Fields.DELAY_TIMESTAMP, Fields.INCOMING,
            Fields.READ, Fields.SENT, Fields.ERROR, Fields.PACKET_ID, Fields.DELETED_FROM_SERVER};

    private static final MessageTable instance = new MessageTable(DatabaseManager.getInstance());

    static {
        // This block runs after instance is assigned, because static initializers run in text
        // order; placed above the field it would register null.
        DatabaseManager.getInstance().addTable(instance);
    }

    public static MessageTable getInstance() {
        return instance;
    }

    private final DatabaseManager databaseManager;

    /**
     * Private so the instance above is the only one, and it is the one DatabaseManager holds.
     */
    private MessageTable(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @Override
    public void create(SQLiteDatabase db) {
        DatabaseManager.execSQL(db, "CREATE TABLE " + NAME + " ("
                + Fields._ID + " INTEGER PRIMARY KEY, "
                + Fields.ACCOUNT + " TEXT, " + Fields.USER + " TEXT, " + Fields.TAG + " TEXT, "
                + Fields.RESOURCE + " TEXT, " + Fields.TEXT + " TEXT, " + Fields.PHOTO_URL + " TEXT, "
                + Fields.PHOTO_PATH + " TEXT, " + Fields.LAT_E6 + " INTEGER, " + Fields.LON_E6 + " INTEGER, "
                + Fields.ACTION + " TEXT, " + Fields.TIMESTAMP + " INTEGER, " + Fields.DELAY_TIMESTAMP + " INTEGER, "
                + Fields.INCOMING + " INTEGER, " + Fields.READ + " INTEGER, " + Fields.SENT + " INTEGER, "
                + Fields.ERROR + " INTEGER, " + Fields.PACKET_ID + " TEXT, " + Fields.DELETED_FROM_SERVER + " INTEGER);");
        // The index matches the account and user filter and the timestamp order of list(), so one
        // chat's messages are read without a full scan or a separate sort.
        DatabaseManager.execSQL(db, "CREATE INDEX " + NAME + "_list ON " + NAME + " ("
                + Fields.ACCOUNT + ", " + Fields.USER + ", " + Fields.TIMESTAMP + " ASC);");
    }

    /**
     * Inserts one message and returns its new row id, or -1 when SQLite's insert fails. Booleans
     * are stored as 1 or 0, Dates as milliseconds since the epoch and the action as its enum name.
     * A null date or action becomes a NULL column.
     */
    public long add(String account, String user, String tag, String resource, String text, String photoUrl,
            String photoPath, GeoPoint geoPoint, ChatAction action, Date timeStamp, Date delayTimeStamp,
            boolean incoming, boolean read, boolean sent, boolean error, String packetId) {
        ContentValues values = new ContentValues();
        values.put(Fields.ACCOUNT, account);
        values.put(Fields.USER, user);
        values.put(Fields.TAG, tag);
        values.put(Fields.RESOURCE, resource);
        values.put(Fields.TEXT, text);
        values.put(Fields.PHOTO_URL, photoUrl);
        values.put(Fields.PHOTO_PATH, photoPath);
        // Without a point both coordinates stay NULL, which getGeoPoint reads back as no location.
        if (geoPoint != null) {
            values.put(Fields.LAT_E6, geoPoint.getLatitudeE6());
            values.put(Fields.LON_E6, geoPoint.getLongitudeE6());
        }
        values.put(Fields.ACTION, action == null ? null : action.name());
        values.put(Fields.TIMESTAMP, timeStamp == null ? null : timeStamp.getTime());
        values.put(Fields.DELAY_TIMESTAMP, delayTimeStamp == null ? null : delayTimeStamp.getTime());
        values.put(Fields.INCOMING, incoming ? 1 : 0);
        values.put(Fields.READ, read ? 1 : 0);
        values.put(Fields.SENT, sent ? 1 : 0);
        values.put(Fields.ERROR, error ? 1 : 0);
        values.put(Fields.PACKET_ID, packetId);
        // A new row always starts as not deleted from the server, and no method in this class
        // changes that later.
        values.put(Fields.DELETED_FROM_SERVER, 0);
        return databaseManager.getWritableDatabase().insert(NAME, null, values);
    }

    /**
     * Messages of one chat, oldest first.
     */
    public Cursor list(String account, String user) {
        // Sorted by timestamp ascending with no tie breaker, so messages that share a millisecond
        // come back in no fixed order. Rows with a NULL timestamp sort first in SQLite.
        return databaseManager.getReadableDatabase().query(NAME, PROJECTION,
                Fields.ACCOUNT + " = ? AND " + Fields.USER + " = ?", new String[] {account, user},
                null, null, Fields.TIMESTAMP);
    }

    /**
     * Account (column 0) and user (column 1) of every chat that has messages.
     */
    Cursor listChats() {
        // The distinct flag returns each account and user pair once, however many messages it has.
        return databaseManager.getReadableDatabase().query(true, NAME, new String[] {Fields.ACCOUNT, Fields.USER},
                null, null, null, null, null, null);
    }

    public void removeMessages(Collection<Long> ids) {
        SQLiteDatabase db = databaseManager.getWritableDatabase();
        // Issues one delete per id. An empty collection deletes nothing, and an id with no row is
        // passed over.
        for (Long id : ids) {
            db.delete(NAME, Fields._ID + " = ?", new String[] {String.valueOf(id)});
        }
    }

    public void markAsSent(Collection<Long> ids) {
        for (Long id : ids) {
            update(id, Fields.SENT, 1);
        }
    }

    public void markAsRead(Long id) {
        update(id, Fields.READ, 1);
    }

    public void markAsError(Long id) {
        update(id, Fields.ERROR, 1);
    }

    public void updatePhotoPath(MessageItem messageItem) {
        update(messageItem.getId(), Fields.PHOTO_PATH, messageItem.getPhotoPath());
    }

    public void updatePhotoUrl(MessageItem messageItem) {
        update(messageItem.getId(), Fields.PHOTO_URL, messageItem.getPhotoUrl());
    }

    /**
     * Writes one column of one row. A null id means the message was never stored, so nothing
     * happens. The value must be an Integer or a String: any other type fails the String cast,
     * while null takes the String branch and writes NULL.
     */
    private void update(Long id, String field, Object value) {
        if (id == null) {
            return;
        }
        ContentValues values = new ContentValues();
        if (value instanceof Integer) {
            values.put(field, (Integer) value);
        } else {
            values.put(field, (String) value);
        }
        databaseManager.getWritableDatabase().update(NAME, values, Fields._ID + " = ?",
                new String[] {String.valueOf(id)});
    }

    @Override
    protected String getTableName() {
        return NAME;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    /**
     * Each getter reads the cursor's current row by column name, so the cursor must include that
     * column, as cursors from list() do.
     */
    public static long getId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(Fields._ID));
    }

    public static String getTag(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.TAG));
    }

    public static String getResource(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.RESOURCE));
    }

    public static String getText(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.TEXT));
    }

    public static String getPhotoUri(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.PHOTO_URL));
    }

    public static String getPhotoPath(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.PHOTO_PATH));
    }

    /**
     * Coordinates are kept as integer micro-degrees, so a stored 55751244 becomes 55.751244. If
     * either column is NULL, the result is no point.
     */
    public static GeoPoint getGeoPoint(Cursor cursor) {
        int lat = cursor.getColumnIndex(Fields.LAT_E6);
        int lon = cursor.getColumnIndex(Fields.LON_E6);
        if (cursor.isNull(lat) || cursor.isNull(lon)) {
            return null;
        }
        return new GeoPoint(cursor.getInt(lat) / 1E6, cursor.getInt(lon) / 1E6);
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name matches no ChatAction constant.
     */
    public static ChatAction getAction(Cursor cursor) {
        String action = cursor.getString(cursor.getColumnIndex(Fields.ACTION));
        return action == null ? null : ChatAction.valueOf(action);
    }

    public static Date getTimeStamp(Cursor cursor) {
        return getDate(cursor, Fields.TIMESTAMP);
    }

    public static Date getDelayTimeStamp(Cursor cursor) {
        return getDate(cursor, Fields.DELAY_TIMESTAMP);
    }

    private static Date getDate(Cursor cursor, String field) {
        int index = cursor.getColumnIndex(field);
        // A NULL column gives null rather than a Date at the epoch, which getLong would return as
        // 0.
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    /**
     * Any non-zero value counts as true, though add() only writes 0 or 1.
     */
    public static boolean isIncoming(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.INCOMING)) != 0;
    }

    public static boolean isRead(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.READ)) != 0;
    }

    public static boolean isSent(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.SENT)) != 0;
    }

    public static boolean hasError(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.ERROR)) != 0;
    }

    public static String getPacketId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.PACKET_ID));
    }

    public static boolean isDeletedFromServer(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.DELETED_FROM_SERVER)) != 0;
    }

    /**
     * _ID and ACCOUNT are not declared here, so they come from AbstractAccountTable.Fields. These
     * strings are the SQL column names, so renaming one stops existing rows from being read under
     * the new name.
     */
    private static final class Fields implements AbstractAccountTable.Fields {
        static final String USER = "user";
        static final String TAG = "tag";
        static final String RESOURCE = "resource";
        static final String TEXT = "text";
        static final String PHOTO_URL = "photo_url";
        static final String PHOTO_PATH = "photo_path";
        static final String LAT_E6 = "lat_e6";
        static final String LON_E6 = "lon_e6";
        static final String ACTION = "action";
        static final String TIMESTAMP = "timestamp";
        static final String DELAY_TIMESTAMP = "delay_timestamp";
        static final String INCOMING = "incoming";
        static final String READ = "read";
        static final String SENT = "sent";
        static final String ERROR = "error";
        static final String PACKET_ID = "packet_id";
        static final String DELETED_FROM_SERVER = "deleted_from_server";
    }
}
