/*
 * Singleton SQLite table holding push subscription items, registered with DatabaseManager when the
 * class loads. Rows are unique per operation type, account and channel name. write inserts a row
 * or replaces the one with the same key, reusing a single compiled statement under a lock. remove
 * deletes by the same key. The static getters read one column each from a cursor positioned on a
 * row.
 */
package ru.vl.chat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import ru.vl.chat.com.xabber.android.data.DatabaseManager;
import ru.vl.chat.com.xabber.android.data.entity.AbstractAccountTable;

public class ZeroPushItemTable extends AbstractAccountTable {
	private static final String NAME = "zero_push_item";
	private static final String[] PROJECTION = new String[] {
		Fields._ID,
		Fields.OPERATION_TYPE,
		Fields.ACCOUNT,
		Fields.SENDER_JID,
		Fields.SUBSCRIBE_CHANNEL_NAME,
		Fields.IS_SUBSCRIBE,
		Fields.IS_DEV_TOKEN_REGISTERED
	};

	/**
	 * Declared before the static block, so the instance is already built when the block registers
	 * it.
	 */
	private static final ZeroPushItemTable instance = new ZeroPushItemTable(DatabaseManager.getInstance());

	static {
		DatabaseManager.getInstance().addTable(instance);
	}

	public static ZeroPushItemTable getInstance() {
		return instance;
	}

	private final DatabaseManager databaseManager;
	/**
	 * Compiled on the first write and reused; writeLock covers both its creation and each
	 * bind-and-execute, so two threads never mix values in the shared statement.
	 */
	private SQLiteStatement writeStatement;
	private final Object writeLock;

	private ZeroPushItemTable(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
		writeStatement = null;
		writeLock = new Object();
	}

	@Override
	public void create(SQLiteDatabase db) {
		// _ID is the SQLite rowid alias, so SQLite assigns it automatically and write never binds
		// it.
		String sql = "CREATE TABLE " + NAME + " ("
				+ Fields._ID + " INTEGER PRIMARY KEY,"
				+ Fields.OPERATION_TYPE + " INTEGER, "
				+ Fields.ACCOUNT + " TEXT,"
				+ Fields.SENDER_JID + " TEXT,"
				+ Fields.SUBSCRIBE_CHANNEL_NAME + " TEXT,"
				+ Fields.IS_SUBSCRIBE + " INTEGER,"
				+ Fields.IS_DEV_TOKEN_REGISTERED + " INTEGER"
				+ ");";
		DatabaseManager.execSQL(db, sql);

		// INSERT OR REPLACE in write collides on this index. SQLite treats NULLs as distinct in a
		// unique index, so rows with a null account or channel never replace one another.
		sql = "CREATE UNIQUE INDEX " + NAME + "_list ON " + NAME + " ("
				+ Fields.OPERATION_TYPE + ", "
				+ Fields.ACCOUNT + ", "
				+ Fields.SUBSCRIBE_CHANNEL_NAME
				+ ");";
		DatabaseManager.execSQL(db, sql);
	}

	/**
	 * Adds or replaces a push item in the storage.
	 */
	void write(int operation_type, String account, String sender_jid,
			String subscribe_channel_name, boolean is_subscribe, boolean is_dev_token_subscribe) {
		synchronized (writeLock) {
			if (writeStatement == null) {
				SQLiteDatabase db = databaseManager.getWritableDatabase();
				if (db == null) {
					// Without a database the write is dropped and the statement stays uncompiled,
					// so the next call tries again.
					return;
				}
				// REPLACE deletes the row with the same key before inserting, so the new row gets
				// a fresh _ID.
				String sql = "INSERT OR REPLACE INTO " + NAME + " ("
						+ Fields.OPERATION_TYPE + ", "
						+ Fields.ACCOUNT + ", "
						+ Fields.SENDER_JID + ", "
						+ Fields.SUBSCRIBE_CHANNEL_NAME + ", "
						+ Fields.IS_SUBSCRIBE + ", "
						+ Fields.IS_DEV_TOKEN_REGISTERED
						+ ") VALUES (?, ?, ?, ?, ?, ?);";
				writeStatement = db.compileStatement(sql);
			}
			writeStatement.bindLong(1, operation_type);
			// Null strings are bound with bindNull because bindString rejects null.
			if (account == null) {
				writeStatement.bindNull(2);
			} else {
				writeStatement.bindString(2, account);
			}
			if (sender_jid == null) {
				writeStatement.bindNull(3);
			} else {
				writeStatement.bindString(3, sender_jid);
			}
			if (subscribe_channel_name == null) {
				writeStatement.bindNull(4);
			} else {
				writeStatement.bindString(4, subscribe_channel_name);
			}
			// Booleans are stored as 1 or 0 and read back by the != 0 checks below.
			writeStatement.bindLong(5, (is_subscribe ? 1L : 0L));
			writeStatement.bindLong(6, (is_dev_token_subscribe ? 1L : 0L));
			writeStatement.execute();
		}
	}

	void remove(int operation_type, String account,
			String subscribe_channel_name) {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		// IS, rather than =, in the last two terms lets a NULL account or channel be matched when
		// the bound value is NULL, which = never does.
		db.delete(NAME,
				Fields.OPERATION_TYPE + " = ? AND "
						+ Fields.ACCOUNT + " IS ? AND "
						+ Fields.SUBSCRIBE_CHANNEL_NAME + " IS ?",
				new String[] { String.valueOf(operation_type), account,
						subscribe_channel_name });
	}

	@Override
	protected String getTableName() {
		return NAME;
	}

	@Override
	protected String[] getProjection() {
		return PROJECTION;
	}

	static long getId(Cursor cursor) {
		// getColumnIndex gives -1 when the cursor lacks the column, so cursors should come from a
		// query that uses PROJECTION.
		return cursor.getLong(cursor.getColumnIndex(Fields._ID));
	}

	static int getOperationType(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex(Fields.OPERATION_TYPE));
	}

	static String getSenderJid(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Fields.SENDER_JID));
	}

	static String getSubscribeChannelName(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Fields.SUBSCRIBE_CHANNEL_NAME));
	}

	static boolean isSubscribe(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex(Fields.IS_SUBSCRIBE)) != 0;
	}

	static boolean isDevtokenSubscribe(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex(Fields.IS_DEV_TOKEN_REGISTERED)) != 0;
	}

	/**
	 * _ID and ACCOUNT used above come from the inherited interface; the constants here are the
	 * table's other column names.
	 */
	private static final class Fields implements AbstractAccountTable.Fields {
		public static final String OPERATION_TYPE = "operation_type";
		public static final String SENDER_JID = "sender_jid";
		public static final String SUBSCRIBE_CHANNEL_NAME = "subscribe_channel_name";
		public static final String IS_DEV_TOKEN_REGISTERED = "is_dev_token_registered";
		public static final String IS_SUBSCRIBE = "is_subscribe";
	}
}
