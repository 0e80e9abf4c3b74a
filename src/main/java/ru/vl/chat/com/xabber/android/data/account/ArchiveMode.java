/*
 * saveLocally is true only for local. MessageArchiveManager treats only dontStore as storing
 * nothing.
 */
package ru.vl.chat.com.xabber.android.data.account;

/**
 * How an account keeps its message history on the device.
 */
public enum ArchiveMode {

    local,

    /**
     * Only unread incoming messages are kept.
     */
    unreadOnly,

    dontStore;

    public boolean saveLocally() {
        return this == local;
    }
}
