/*
 * Called on the UI thread by PresenceManager for each incoming subscription request, with the
 * requester's bare address.
 */
package ru.vl.chat.com.xabber.android.data.roster;

/**
 * Told when a contact asks to subscribe to the user's presence.
 */
public interface OnContactAuthRequestListener {
    void onContactAuth(String account, String user);
}
