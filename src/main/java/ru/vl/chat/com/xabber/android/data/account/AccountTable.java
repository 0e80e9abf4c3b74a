/*
 * Stores one row per account, with its password, in the "accounts" table. The table registers with
 * DatabaseManager when the class loads, so it gets created. The account column is UNIQUE, and
 * write relies on that to replace an existing row rather than add a second one. Listing rows and
 * deleting an account's rows come from AbstractAccountTable.
 */
package ru.vl.chat.com.xabber.android.data.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.vl.chat.com.xabber.android.data.DatabaseManager;
import ru.vl.chat.com.xabber.android.data.entity.AbstractAccountTable;

/**
 * The saved accounts and their passwords.
 */
public class AccountTable extends AbstractAccountTable {

    private static final String NAME = "accounts";
    private static final String PASSWORD = "password";
    private static final String[] PROJECTION = new String[]{Fields._ID, Fields.ACCOUNT, PASSWORD};

    private static final AccountTable instance = new AccountTable();

    static {
        DatabaseManager.getInstance().addTable(instance);
    }

    public static AccountTable getInstance() {
        return instance;
    }

    @Override
    public void create(SQLiteDatabase db) {
        DatabaseManager.execSQL(db, "CREATE TABLE " + NAME + " (" + Fields._ID + " INTEGER PRIMARY KEY, "
                + Fields.ACCOUNT + " TEXT UNIQUE, " + PASSWORD + " TEXT);");
    }

    void write(String account, String password) {
        ContentValues values = new ContentValues();
        values.put(Fields.ACCOUNT, account);
        values.put(PASSWORD, password);
        // CONFLICT_REPLACE deletes the old row with the same account and inserts a new one, so the
        // row's _ID changes on every rewrite.
        DatabaseManager.getInstance().getWritableDatabase()
                .insertWithOnConflict(NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    static String getPassword(Cursor cursor) {
        // The cursor must include the password column, as rows from list() do through PROJECTION.
        return cursor.getString(cursor.getColumnIndex(PASSWORD));
    }

    @Override
    protected String getTableName() {
        return NAME;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }
}
