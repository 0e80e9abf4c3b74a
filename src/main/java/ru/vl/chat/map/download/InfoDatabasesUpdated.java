/*
 * Holds update-check results in public fields; the constructor takes the map count, then the flag,
 * then the new-file count.
 */
package ru.vl.chat.map.download;

public class InfoDatabasesUpdated {
    public int numberUpdatedMaps;
    public int numberofNewFiles;
    public boolean is11VerCatalogEnable;

    public InfoDatabasesUpdated(int nUpdMaps, boolean is11ver, int numberofNewFiles)
    {
        this.is11VerCatalogEnable = is11ver;
        this.numberofNewFiles = numberofNewFiles;
        this.numberUpdatedMaps = nUpdMaps;
    }
}
