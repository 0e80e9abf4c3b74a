/*
 * Tests SqliteDatabaseRepository against a Robolectric SQLite file. The open helper hands schema
 * creation and upgrades to the repository's static hooks. Each test gets a fresh repository from
 * the @Before method. The tests create map database records, find them by id, external id and
 * type, update and delete them, and check the errors raised for an unknown type and for ids that
 * are absent.
 */
package ru.vl.chat.map.database.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ru.vl.chat.map.database.Database;
import ru.vl.chat.map.database.DatabaseRepository;
import ru.vl.chat.map.database.Id;
import ru.vl.chat.map.database.PoiDatabase;
import ru.vl.chat.map.database.TileDatabase;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SqliteDatabaseRepositoryTest {

    private SqliteDatabaseRepository repository;

    @Before
    public void open() {
        // The anonymous helper at version 1 makes the repository's own onCreateDatabase build the
        // schema for this test.
        repository = new SqliteDatabaseRepository(new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "maps.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                SqliteDatabaseRepository.onCreateDatabase(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                SqliteDatabaseRepository.onUpgradeDatabase(db, oldVersion, newVersion);
            }
        });
    }

    @Test
    public void storesFindsUpdatesAndDeletes() {
        // The numbers 7 and 8 are the external ids that findDatabaseByExternalId looks up below.
        // The last argument is the version that the update later changes to 2.
        Database tiles = repository.createDatabase(TileDatabase.TYPE, new File("/maps/a"), "a", 7, 1);
        Database poi = repository.createDatabase(PoiDatabase.TYPE, new File("/maps/b"), "b", 8, 1);
        // Records come back as TileDatabase or PoiDatabase according to the type they were created
        // with.
        assertTrue(repository.findDatabaseById(tiles.id()) instanceof TileDatabase);
        assertEquals(poi, repository.findDatabaseByExternalId(8));
        assertEquals(1, repository.findDatabasesByType(PoiDatabase.TYPE).size());

        // The update replaces file, name, external id and version but keeps the type, so the
        // record is still a TileDatabase.
        Database updated = repository.updateDatabase(tiles.id(), new File("/maps/c"), "c", 9, 2);
        assertEquals("/maps/c", updated.file().getPath());
        assertEquals(2, updated.version());
        assertTrue(updated instanceof TileDatabase);

        repository.deleteDatabase(poi.id());
        assertNull(repository.findDatabaseById(poi.id()));
        // After the POI record is deleted, cleanup leaves no tile records either.
        repository.cleanup();
        assertTrue(repository.findDatabasesByType(TileDatabase.TYPE).isEmpty());
    }

    @Test
    public void refusesUnknownTypesAndMissingIds() {
        try {
            // 5 is neither TileDatabase.TYPE nor PoiDatabase.TYPE, so create throws
            // IllegalArgumentException and stores nothing of that type.
            repository.createDatabase(5, new File("/maps/x"), "x", 1, 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(repository.findDatabasesByType(5).isEmpty());
        try {
            // Id.from accepts both an int and a String. No record has id 42, so both delete and
            // update throw NotFoundException.
            repository.deleteDatabase(Id.from(42));
            fail();
        } catch (DatabaseRepository.NotFoundException expected) {
        }
        try {
            repository.updateDatabase(Id.from("42"), new File("/maps/x"), "x", 1, 1);
            fail();
        } catch (DatabaseRepository.NotFoundException expected) {
        }
    }
}
