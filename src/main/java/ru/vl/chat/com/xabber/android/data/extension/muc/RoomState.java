/*
 * Lists the join states of a room chat; RoomChat sends queued messages only in available, and
 * setVisibleChat joins only from unavailable.
 */
package ru.vl.chat.com.xabber.android.data.extension.muc;

public enum RoomState {
    /**
     * Joined.
     */
    available,
    /**
     * Joined and occupied by the user.
     */
    occupation,
    creating,
    joining,
    /**
     * Not joined.
     */
    unavailable,
    /**
     * Join requested, waiting for the connection.
     */
    waiting
}
