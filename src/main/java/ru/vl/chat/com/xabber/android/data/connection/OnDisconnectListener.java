/*
 * Called by ConnectionThread when the connection closes, whether normally or on error.
 */
package ru.vl.chat.com.xabber.android.data.connection;

/**
 * Manager listener: the account's connection was closed.
 */
public interface OnDisconnectListener {

    void onDisconnect(String account);
}
