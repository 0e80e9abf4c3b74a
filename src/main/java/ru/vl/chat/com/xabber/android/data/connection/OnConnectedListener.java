/*
 * Called by ConnectionThread after login and roster loading, and after a successful reconnection.
 */
package ru.vl.chat.com.xabber.android.data.connection;

/**
 * Manager listener: the account has logged in and loaded its roster (background thread).
 */
public interface OnConnectedListener {

    void onConnected(String account);
}
