/*
 * Holds the fixed fields shared by every Database kind and leaves only type() to subclasses.
 * Equality and hashing use the id alone. Two records with the same id but different names or
 * versions are therefore equal, and any Database implementation with a matching id equals one of
 * these.
 */
package ru.vl.chat.map.database;

import java.io.File;

public abstract class AbstractDatabase implements Database {

    private final Id id;
    private final String name;
    private final int version;
    private final int externalId;
    private final File file;

    public AbstractDatabase(final Id id, final File file, final String name, final int externalId, final int version) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.externalId = externalId;
        this.file = file;
    }

    @Override
    public Id id() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public int version() {
        return version;
    }

    @Override
    public int externalId() {
        return externalId;
    }

    @Override
    public File file() {
        return file;
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof Database && ((Database) o).id().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
