/*
 * Holds one account's identity, its ConnectionSettings and its ConnectionThread, all fixed at
 * construction. Only code in this package can create one.
 */
package ru.vl.chat.com.xabber.android.data.account;

import ru.vl.chat.com.xabber.android.data.connection.ConnectionSettings;
import ru.vl.chat.com.xabber.android.data.connection.ConnectionThread;
import ru.vl.chat.org.jivesoftware.smack.util.StringUtils;

/**
 * One account (user@host) with its settings and its connection.
 */
public class AccountItem {

    private final String account;
    private final ConnectionSettings connectionSettings;
    private final ConnectionThread connectionThread;

    AccountItem(String account, String password) {
        this.account = account;
        // "user@host" is split into "user" and "host", and the resource is "vlchat-" plus 8 random
        // characters, new for each item.
        connectionSettings = new ConnectionSettings(StringUtils.parseName(account),
                StringUtils.parseServer(account), password, "vlchat-" + StringUtils.randomString(8));
        // The connection thread gets this item, so it can read these settings.
        connectionThread = new ConnectionThread(this);
    }

    public String getAccount() {
        return account;
    }

    public ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    public ConnectionThread getConnectionThread() {
        return connectionThread;
    }
}
