/*
 * Read-only view of one database record and the file it describes.
 */
package ru.vl.chat.map.database;

import java.io.File;

public interface Database {

    public Id id();

    public int type();

    public String name();

    public int version();

    public int externalId();

    public File file();
}
