/*
 * Singleton SQLiteOpenHelper for "vlchat.db" at version 1. Tables call addTable while their
 * classes load; Application loads DatabaseManager first, so the list exists before them. When the
 * file is created, onCreate asks each registered table to create itself, in registration order. A
 * table registered after that first creation is not created by onCreate.
 */
package ru.vl.chat.com.xabber.android.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ru.vl.chat.Application;
import ru.vl.chat.com.xabber.android.data.entity.AbstractAccountTable;

/**
 * The application's database; each table registers itself (addTable) before it is first opened.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "vlchat.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Built when the class loads, which needs Application.getInstance to be set already;
     * Application.onCreate sets it before loading the managers.
     */
    private static final DatabaseManager instance = new DatabaseManager();

    /**
     * Registration order is creation order in onCreate.
     */
    private final List<AbstractAccountTable> tables = new ArrayList<AbstractAccountTable>();

    private DatabaseManager() {
        super(Application.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    public void addTable(AbstractAccountTable table) {
        tables.add(table);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, on the first database open.
        for (AbstractAccountTable table : tables) {
            table.create(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void execSQL(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }
}
