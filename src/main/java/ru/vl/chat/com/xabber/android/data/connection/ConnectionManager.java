/*
 * Sends a packet through the connection of a named account, and refuses when the account is
 * unknown or not yet authenticated.
 */
package ru.vl.chat.com.xabber.android.data.connection;

import org.jivesoftware.smack.packet.Packet;

import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.account.AccountItem;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;

public class ConnectionManager {

    private static final ConnectionManager instance = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return instance;
    }

    public void sendPacket(String account, Packet packet) throws NetworkException {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        // isConnected means logged in, not merely a socket open, so a packet is not sent before
        // login has completed.
        if (accountItem == null || !accountItem.getConnectionThread().isConnected()) {
            // Callers such as goXa and ChatStateManager catch this to skip accounts that are
            // offline.
            throw new NetworkException(R.string.NOT_CONNECTED);
        }
        accountItem.getConnectionThread().getXMPPConnection().sendPacket(packet);
    }
}
