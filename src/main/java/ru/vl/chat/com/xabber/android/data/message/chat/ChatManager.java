/*
 * Keeps each chat's unsent draft text and selection in memory only, keyed by account and user
 * joined with a slash. It also answers two per-contact settings with fixed values.
 */
package ru.vl.chat.com.xabber.android.data.message.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-chat state kept while the app runs: the typed draft with its selection.
 */
public class ChatManager {

    private static final ChatManager instance = new ChatManager();

    public static ChatManager getInstance() {
        return instance;
    }

    /**
     * Each value is {text, selectionStart, selectionEnd}, and the getters cast by that position.
     */
    private final Map<String, Object[]> typed = new HashMap<String, Object[]>();

    /**
     * Every contact's messages are stored; no contact has a setting against it.
     */
    public boolean isSaveMessages(String account, String user) {
        return true;
    }

    /**
     * No contact asks for notices while its chat is on screen.
     */
    public boolean isNotifyVisible(String account, String user) {
        return false;
    }

    /**
     * A chat with no draft gives the empty string and a selection from 0 to 0.
     */
    public String getTypedMessage(String account, String user) {
        Object[] draft = typed.get(account + "/" + user);
        return draft == null ? "" : (String) draft[0];
    }

    public int getSelectionStart(String account, String user) {
        Object[] draft = typed.get(account + "/" + user);
        return draft == null ? 0 : (Integer) draft[1];
    }

    public int getSelectionEnd(String account, String user) {
        Object[] draft = typed.get(account + "/" + user);
        return draft == null ? 0 : (Integer) draft[2];
    }

    /**
     * Replaces any earlier draft. The map is never saved, so drafts are lost when the process
     * ends.
     */
    public void setTyped(String account, String user, String typedMessage, int selectionStart, int selectionEnd) {
        typed.put(account + "/" + user, new Object[] {typedMessage, selectionStart, selectionEnd});
    }
}
