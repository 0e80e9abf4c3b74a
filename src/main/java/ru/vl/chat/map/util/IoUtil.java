/*
 * Static file helpers that report free space and delete trees recursively.
 */
package ru.vl.chat.map.util;

import java.io.File;
import java.io.IOException;

public final class IoUtil {

    private IoUtil() {
    }

    /**
     * Bytes free for this app in the directory's file system.
     */
    public static long calcAvailableSpace(final File directory) {
        return directory.getUsableSpace();
    }

    /**
     * Deletes a file or a directory with its content, ignoring failures.
     */
    public static void deleteQuietly(final File file) {
        try {
            deleteSurely(file);
        } catch (final IOException ignored) {
        }
    }

    /**
     * Deletes a file or a directory with its content; IOException when something stays.
     */
    public static void deleteSurely(final File file) throws IOException {
        // listFiles returns null for a plain file or an unreadable directory, so the recursion
        // stops there.
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteSurely(child);
            }
        }
        // A failed delete counts as success if the file is gone anyway, for example when something
        // else removed it first. A child that cannot be removed throws before its parent is tried.
        if (!file.delete() && file.exists()) {
            throw new IOException("Can't delete " + file);
        }
    }
}
