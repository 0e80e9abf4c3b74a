/*
 * Create, find, update and delete operations for Database records, plus cleanup to remove them
 * all; close comes from Closeable. Failures surface as the nested unchecked Exception, and its
 * subclass NotFoundException signals an id with no record.
 */
package ru.vl.chat.map.database;

import java.io.Closeable;
import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DatabaseRepository extends Closeable {

    @NotNull Database createDatabase(int type, @NotNull File file, @NotNull String name, int externalId, int version);

    @Nullable Database findDatabaseByExternalId(int externalId);

    @Nullable Database findDatabaseById(Id id);

    @NotNull List<Database> findDatabasesByType(int type);

    @Nullable Database updateDatabase(@NotNull Id databaseId, @NotNull File file, @NotNull String name, int externalId, int version);

    void deleteDatabase(@NotNull Id databaseId);

    void cleanup();

    // Extends the nested unchecked Exception below, not java.lang.Exception
    public static class NotFoundException extends Exception {

        public NotFoundException(final Id id) {
            super("Database #" + id + " not found");
        }
    }

    /**
     * Extends RuntimeException, so methods may throw this and NotFoundException without declaring
     * them.
     */
    public static class Exception extends RuntimeException {
        public Exception(final String detailMessage) {
            super(detailMessage);
        }
    }
}
