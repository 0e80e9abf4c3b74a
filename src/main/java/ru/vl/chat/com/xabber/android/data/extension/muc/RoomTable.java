/*
 * Persists room chats in an SQLite table keyed by account and room, and rebuilds them from its
 * rows. The single instance registers itself with DatabaseManager when the class loads. write
 * inserts a room's row or replaces it whole, remove deletes it, and createRoomChat turns a cursor
 * row back into a RoomChat with its saved settings and joined flag. Locations are stored as
 * integer microdegrees and booleans as 1 or 0.
 */
package ru.vl.chat.com.xabber.android.data.extension.muc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.vl.chat.com.xabber.android.data.DatabaseManager;
import ru.vl.chat.com.xabber.android.data.entity.AbstractAccountTable;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

/**
 * Stores the rooms of every account, one row per account and room.
 */
class RoomTable extends AbstractAccountTable {
    private static final String NAME = "rooms";
    /**
     * Every column of the table; createRoomChat looks each one up by name, so a cursor it reads
     * must include all of them.
     */
    private static final String[] PROJECTION = new String[] {Fields._ID, Fields.ACCOUNT, Fields.ROOM,
            Fields.NICKNAME, Fields.PASSWORD, Fields.PUBLIC_NAME, Fields.LAT_E6, Fields.LON_E6, Fields.RADIUS,
            Fields.FAVORITES, Fields.ADDRESS_LINE, Fields.ROOM_TYPE, Fields.TIMESTAMP, Fields.AUTHOR_JID,
            Fields.JOINED};

    /**
     * Created before the static block below runs, so the block registers a non-null instance;
     * putting the block first would register null.
     */
    private static final RoomTable instance = new RoomTable(DatabaseManager.getInstance());

    static {
        DatabaseManager.getInstance().addTable(instance);
    }

    static RoomTable getInstance() {
        return instance;
    }

    private final DatabaseManager databaseManager;

    private RoomTable(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @Override
    public void create(SQLiteDatabase db) {
        DatabaseManager.execSQL(db, "CREATE TABLE " + NAME + " (" + Fields._ID + " INTEGER PRIMARY KEY, "
                + Fields.ACCOUNT + " TEXT, " + Fields.ROOM + " TEXT, " + Fields.NICKNAME + " TEXT, "
                + Fields.PASSWORD + " TEXT, " + Fields.PUBLIC_NAME + " TEXT, " + Fields.LAT_E6 + " INTEGER, "
                + Fields.LON_E6 + " INTEGER, " + Fields.RADIUS + " INTEGER, " + Fields.FAVORITES + " INTEGER, "
                + Fields.ADDRESS_LINE + " TEXT, " + Fields.ROOM_TYPE + " INTEGER, " + Fields.TIMESTAMP + " INTEGER, "
                + Fields.AUTHOR_JID + " TEXT, " + Fields.JOINED + " INTEGER);");
        // The unique (account, room) index is what makes write's CONFLICT_REPLACE replace an
        // existing room's row instead of adding a second one.
        DatabaseManager.execSQL(db, "CREATE UNIQUE INDEX " + NAME + "_list ON " + NAME + " ("
                + Fields.ACCOUNT + ", " + Fields.ROOM + ");");
    }

    void write(String account, String room, String nickname, String password, String publicName, GeoPoint geoPoint,
            int radius, boolean favorites, String addressLine, int roomType, long timestamp, String authorJid,
            boolean joined) {
        ContentValues values = new ContentValues();
        values.put(Fields.ACCOUNT, account);
        values.put(Fields.ROOM, room);
        values.put(Fields.NICKNAME, nickname);
        values.put(Fields.PASSWORD, password);
        values.put(Fields.PUBLIC_NAME, publicName);
        // Without a point both location columns are left out; because REPLACE rewrites the whole
        // row they end up NULL, and createRoomChat then leaves the point unset.
        if (geoPoint != null) {
            // E6 values are integer microdegrees, e.g. a latitude of 43.115 is stored as 43115000.
            values.put(Fields.LAT_E6, geoPoint.getLatitudeE6());
            values.put(Fields.LON_E6, geoPoint.getLongitudeE6());
        }
        values.put(Fields.RADIUS, radius);
        values.put(Fields.FAVORITES, favorites ? 1 : 0);
        values.put(Fields.ADDRESS_LINE, addressLine);
        values.put(Fields.ROOM_TYPE, roomType);
        values.put(Fields.TIMESTAMP, timestamp);
        values.put(Fields.AUTHOR_JID, authorJid);
        values.put(Fields.JOINED, joined ? 1 : 0);
        // For an account and room already present, the old row is deleted and a new one inserted,
        // so every column takes the new values.
        databaseManager.getWritableDatabase().insertWithOnConflict(NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void remove(String account, String room) {
        // Deletes at most one row, given the unique index; an unknown room changes nothing.
        databaseManager.getWritableDatabase().delete(NAME, Fields.ACCOUNT + " = ? AND " + Fields.ROOM + " = ?",
                new String[] {account, room});
    }

    /**
     * The chat of a row, not yet joined.
     */
    static RoomChat createRoomChat(Cursor cursor) {
        RoomChat roomChat = new RoomChat(getAccount(cursor), getString(cursor, Fields.ROOM));
        roomChat.nickname = getString(cursor, Fields.NICKNAME);
        roomChat.password = getString(cursor, Fields.PASSWORD);
        roomChat.setPublicName(getString(cursor, Fields.PUBLIC_NAME));
        int lat = cursor.getColumnIndex(Fields.LAT_E6);
        int lon = cursor.getColumnIndex(Fields.LON_E6);
        // The point is rebuilt only when both columns hold values; dividing by 1E6 turns 43115000
        // back into 43.115.
        if (!cursor.isNull(lat) && !cursor.isNull(lon)) {
            roomChat.setGeoPoint(new GeoPoint(cursor.getInt(lat) / 1E6, cursor.getInt(lon) / 1E6));
        }
        roomChat.setRaduis(cursor.getInt(cursor.getColumnIndex(Fields.RADIUS)));
        // write stores 1 or 0; any non-zero value reads as true.
        roomChat.favorites = cursor.getInt(cursor.getColumnIndex(Fields.FAVORITES)) != 0;
        roomChat.setAdressLine(getString(cursor, Fields.ADDRESS_LINE));
        roomChat.roomType = cursor.getInt(cursor.getColumnIndex(Fields.ROOM_TYPE));
        roomChat.timestamp = cursor.getLong(cursor.getColumnIndex(Fields.TIMESTAMP));
        roomChat.authorJid = getString(cursor, Fields.AUTHOR_JID);
        // The restored chat's state keeps its default, unavailable, whatever this flag says.
        roomChat.joined = cursor.getInt(cursor.getColumnIndex(Fields.JOINED)) != 0;
        return roomChat;
    }

    private static String getString(Cursor cursor, String field) {
        return cursor.getString(cursor.getColumnIndex(field));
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
     * Column names that create writes into the schema and that write, remove and createRoomChat
     * use.
     */
    private static final class Fields implements AbstractAccountTable.Fields {
        static final String ROOM = "room";
        static final String NICKNAME = "nickname";
        static final String PASSWORD = "password";
        static final String PUBLIC_NAME = "public_name";
        static final String LAT_E6 = "lat_e6";
        static final String LON_E6 = "lon_e6";
        static final String RADIUS = "radius";
        static final String FAVORITES = "favorites";
        static final String ADDRESS_LINE = "address_line";
        static final String ROOM_TYPE = "room_type";
        static final String TIMESTAMP = "timestamp";
        static final String AUTHOR_JID = "author_jid";
        static final String JOINED = "joined";
    }
}
