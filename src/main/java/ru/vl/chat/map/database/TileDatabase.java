/*
 * Database kind tagged with type code 1, which the SQLite repository stores and maps back to this
 * class.
 */
package ru.vl.chat.map.database;

import java.io.File;

public class TileDatabase extends AbstractDatabase {

    public static final int TYPE = 1;

    public TileDatabase(final Id id, final File file, final String name, final int externalId, final int version) {
        super(id, file, name, externalId, version);
    }

    @Override
    public int type() {
        return TYPE;
    }
}
