/*
 * Callback told when the chat of an account with a user changes, with a flag for incoming.
 */
package ru.vl.chat.com.xabber.android.data.message;

public interface OnChatChangedListener {
    void onChatChanged(String account, String user, boolean incoming);
}
