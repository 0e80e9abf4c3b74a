/*
 * Stores Database records as rows of one SQLite table, databases, and turns each row back into a
 * TileDatabase or PoiDatabase by its type column. The constructor opens one writable connection,
 * which every method shares until close. createDatabase inserts a row and wraps the generated row
 * id. The find methods run parameterised queries and map each row through newDatabase, while
 * update and delete report a missing row with NotFoundException. onCreateDatabase or
 * onUpgradeDatabase must have run through the helper so the table exists before the first query.
 */
package ru.vl.chat.map.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.vl.chat.map.database.AbstractDatabase;
import ru.vl.chat.map.database.Database;
import ru.vl.chat.map.database.DatabaseRepository;
import ru.vl.chat.map.database.Id;
import ru.vl.chat.map.database.PoiDatabase;
import ru.vl.chat.map.database.TileDatabase;

public class SqliteDatabaseRepository implements DatabaseRepository {

    /**
     * Suffix for selection clauses, so DATABASES_ID_EP reads "_id=?" and the value is bound as a
     * separate argument instead of being pasted into the SQL.
     */
    private static final String EP = "=?";
    private static final String DATABASES_TABLE = "databases";
    private static final String DATABASES_ID = "_id";
    private static final String DATABASES_TYPE = "type";
    private static final String DATABASES_EXTERNAL_ID = "external_id";
    private static final String DATABASES_VERSION = "version";
    private static final String DATABASES_FILE = "file";
    private static final String DATABASES_NAME = "name";
    /**
     * This order fixes the cursor indices newDatabase reads: 0 id, 1 type, 2 name, 3 external id,
     * 4 version, 5 file.
     */
    private static final String[] DATABASES_FIELDS = {DATABASES_ID, DATABASES_TYPE, DATABASES_NAME, DATABASES_EXTERNAL_ID, DATABASES_VERSION, DATABASES_FILE};

    private static final String DATABASES_ID_EP = DATABASES_ID + EP;
    private static final String DATABASES_EXTERNAL_ID_EP = DATABASES_EXTERNAL_ID + EP;
    private static final String DATABASES_TYPE_EP = DATABASES_TYPE + EP;

    private @NotNull final SQLiteDatabase connection;

    public SqliteDatabaseRepository(@NotNull final SQLiteOpenHelper dbHelper) {
        // The helper's create or upgrade callbacks run here when the file is new or older than the
        // helper's version.
        connection = dbHelper.getWritableDatabase();
    }

    @Override
    public void close() throws IOException {
        // Every other method uses this one connection, so the repository cannot be used after
        // this.
        connection.close();
    }

    @NotNull
    @Override
    public Database createDatabase(final int type, @NotNull final File file, @NotNull final String name, final int externalId, final int version) {
        final ContentValues values = new ContentValues();
        values.put(DATABASES_TYPE, type);
        // The row holds the absolute path while the returned object keeps the File as passed, so
        // for a relative path a later find returns the absolute form.
        values.put(DATABASES_FILE, file.getAbsolutePath());
        values.put(DATABASES_NAME, name);
        values.put(DATABASES_EXTERNAL_ID, externalId);
        values.put(DATABASES_VERSION, version);

        final AbstractDatabase result;
        // The insert runs inside each known case, so an unknown type, such as 3, throws before any
        // row is written.
        switch (type) {
            case TileDatabase.TYPE:
                result = new TileDatabase(insert(values), file, name, externalId, version);
                break;
            case PoiDatabase.TYPE:
                result = new PoiDatabase(insert(values), file, name, externalId, version);
                break;
            default:
                throw new IllegalArgumentException("Unknown database type: " + type);
        }

        return result;
    }

    @NotNull
    private Id insert(final ContentValues values) {
        // insertOrThrow raises SQLException on failure instead of returning -1, so no Id of -1 is
        // built; the long row id is narrowed to int.
        return Id.from((int)connection.insertOrThrow(DATABASES_TABLE, null, values));
    }

    @Override
    @Nullable
    public Database findDatabaseById(@NotNull final Id id) {
        Database result = null;
        // The query filters on the primary key, so at most one row matches; when none does,
        // moveToFirst is false and the result is null.
        final Cursor cursor = connection.query(true, DATABASES_TABLE, DATABASES_FIELDS, DATABASES_ID_EP, new String[] {id.toString()}, null, null, null, null);
        try {
            result = cursor.moveToFirst() ? newDatabase(cursor) : null;
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    @Nullable
    public Database findDatabaseByExternalId(final int externalId) {
        Database result = null;
        // The index on external_id is not unique, so several rows may match; with no ordering
        // given, the first row the cursor yields is returned.
        final Cursor cursor = connection.query(true, DATABASES_TABLE, DATABASES_FIELDS, DATABASES_EXTERNAL_ID_EP, new String[] {Integer.toString(externalId)}, null, null, null, null);
        try {
            result = cursor.moveToFirst() ? newDatabase(cursor) : null;
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    @NotNull
    public List<Database> findDatabasesByType(int type) {
        final Cursor cursor = connection.query(true, DATABASES_TABLE, DATABASES_FIELDS, DATABASES_TYPE_EP, new String[]{Integer.toString(type)}, null, null, null, null);
        try {
            // The list is sized to the row count, and no rows gives an empty list, never null. If
            // the rows carry a type newDatabase does not know, such as 3, the first such row
            // throws.
            final List<Database> result = new ArrayList<>(cursor.getCount());
            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                result.add(newDatabase(cursor));
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    @Nullable
    @Override
    public Database updateDatabase(@NotNull final Id id, @NotNull final File file, @NotNull final String name, final int externalId, final int version) {
        // The type column is left out of these values, so an update never turns a tile record into
        // a POI record or back.
        final ContentValues values = new ContentValues();
        values.put(DATABASES_FILE, file.getAbsolutePath());
        values.put(DATABASES_NAME, name);
        values.put(DATABASES_EXTERNAL_ID, externalId);
        values.put(DATABASES_VERSION, version);
        // update returns how many rows matched the id; zero means no such record, reported as the
        // unchecked NotFoundException.
        final int affected = connection.update(DATABASES_TABLE, values, DATABASES_ID_EP, new String[]{id.toString()});
        if (affected <= 0) {
            throw new DatabaseRepository.NotFoundException(id);
        }
        // The row is read back, so the result carries the stored values, such as the absolute file
        // path; it is null if the row no longer exists at that point.
        return findDatabaseById(id);
    }

    @Override
    public void deleteDatabase(@NotNull final Id id) {
        // Zero deleted rows means the id was not found; only the row is removed, and the file it
        // names stays on disk.
        final int affected = connection.delete(DATABASES_TABLE, DATABASES_ID_EP, new String[]{id.toString()});
        if (affected <= 0) {
            throw new DatabaseRepository.NotFoundException(id);
        }
    }

    @Override
    public void cleanup() {
        // A null where clause deletes every row; the files those rows name are not touched.
        connection.delete(DATABASES_TABLE, null, null);
    }

    @NotNull
    private Database newDatabase(@NotNull final Cursor cursor) {

        // Column indices follow the order of DATABASES_FIELDS
        final Id id = Id.from(cursor.getInt(0));
        final int type = cursor.getInt(1);
        final File file = new File(cursor.getString(5));
        final String name = cursor.getString(2);
        final int externalId = cursor.getInt(3);
        final int version = cursor.getInt(4);

        final AbstractDatabase result;
        // This is the same type-to-class mapping as in createDatabase, so both switches must
        // change together when a type is added.
        switch (type) {
            case TileDatabase.TYPE:
                result = new TileDatabase(id, file, name, externalId, version);
                break;
            case PoiDatabase.TYPE:
                result = new PoiDatabase(id, file, name, externalId, version);
                break;
            default:
                throw new IllegalArgumentException("Unknown database type: " + type);
        }
        return result;
    }

    public static void onCreateDatabase(@NotNull final SQLiteDatabase db) {
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows; the index on
        // external_id serves findDatabaseByExternalId and is not unique.
        db.execSQL("CREATE TABLE "+ DATABASES_TABLE +" (" + DATABASES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DATABASES_TYPE + " INTEGER NOT NULL," + DATABASES_NAME + " TEXT NOT NULL, " + DATABASES_EXTERNAL_ID + " INTEGER NOT NULL, "+ DATABASES_VERSION +" INTEGER NOT NULL, "+ DATABASES_FILE +" TEXT NOT NULL)");
        db.execSQL("CREATE INDEX "+ DATABASES_TABLE +"_" + DATABASES_EXTERNAL_ID + "_idx ON " + DATABASES_TABLE + " (" + DATABASES_EXTERNAL_ID + ")");
    }

    public static void onUpgradeDatabase(@NotNull final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The schema matches onCreateDatabase but uses IF NOT EXISTS. An existing table, its rows
        // and its index are kept, and only what is missing is created, whatever the two version
        // numbers are.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+ DATABASES_TABLE +" (" + DATABASES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DATABASES_TYPE + " INTEGER NOT NULL," + DATABASES_NAME + " TEXT NOT NULL, " + DATABASES_EXTERNAL_ID + " INTEGER NOT NULL, "+ DATABASES_VERSION +" INTEGER NOT NULL, "+ DATABASES_FILE +" TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS "+ DATABASES_TABLE +"_" + DATABASES_EXTERNAL_ID + "_idx ON " + DATABASES_TABLE + " (" + DATABASES_EXTERNAL_ID + ")");
    }
}
