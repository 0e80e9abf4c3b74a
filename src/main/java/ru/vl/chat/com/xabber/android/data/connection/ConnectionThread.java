/*
 * Owns one account's XMPP connection. connect starts a worker that calls login until the host is
 * reached or the account is removed. Each login attempt builds a new XMPPConnection, stores it in
 * the volatile field, then connects, logs in and fetches the roster. Incoming packets and
 * connection events become calls on the Application's managers: packets on the UI thread, connect
 * and disconnect events on the connection's own threads. Other classes read the connection through
 * getXMPPConnection and isConnected from any thread.
 */
package ru.vl.chat.com.xabber.android.data.connection;

import android.util.Log;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.account.AccountItem;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.org.jivesoftware.smack.ConnectionConfiguration;
import ru.vl.chat.org.jivesoftware.smack.XMPPConnection;
import ru.vl.chat.org.jivesoftware.smack.packet.Message;
import ru.vl.chat.org.jivesoftware.smack.util.StringUtils;

/**
 * The connection of one account: dials the host setting (else the account's domain) on port 5222
 * without TLS, logs in, loads the roster (Smack then sends presence available) and hands every
 * incoming packet to the OnPacketListener managers on the UI thread.
 */
public class ConnectionThread {

    private static final int PORT = 5222;
    /**
     * Ten seconds between attempts to reach the host.
     */
    private static final long RETRY_DELAY = 10000;

    private final AccountItem accountItem;
    /**
     * Volatile because the worker writes it while senders and disconnect read it on other threads.
     * It holds the latest attempt's connection, whether authenticated or not.
     */
    private volatile XMPPConnection xmppConnection;
    /**
     * Guarded by the connect lock and never reset, so an instance starts its worker at most once.
     */
    private boolean started;

    public ConnectionThread(AccountItem accountItem) {
        this.accountItem = accountItem;
    }

    public XMPPConnection getXMPPConnection() {
        return xmppConnection;
    }

    public boolean isConnected() {
        // Read once into a local, so the null check and the call use the same connection.
        XMPPConnection connection = xmppConnection;
        return connection != null && connection.isAuthenticated();
    }

    /**
     * Starts connecting in a thread of its own, once; a host that cannot be reached is tried again
     * every RETRY_DELAY ms while the account exists.
     */
    public synchronized void connect() {
        if (started) {
            return;
        }
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The == identity check stops the loop when the account was removed or
                    // replaced by a new item. login returns true both on success and on a refused
                    // login, so only an unreachable host is retried.
                    while (!login() && AccountManager.getInstance().getAccount(accountItem.getAccount()) == accountItem) {
                        Thread.sleep(RETRY_DELAY);
                    }
                } catch (InterruptedException e) {
                    // Interrupting the worker during its sleep ends the attempts.
                    Log.e(Application.TAG, "connecting stopped", e);
                }
            }
        }, "Connection " + accountItem.getAccount()).start();
    }

    public void disconnect() {
        final XMPPConnection connection = xmppConnection;
        if (connection != null) {
            // Disconnecting does network I/O, so it runs off the caller's thread.
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            });
        }
    }

    /**
     * @return false when the host could not be reached.
     */
    private boolean login() {
        final String account = accountItem.getAccount();
        ConnectionSettings settings = accountItem.getConnectionSettings();
        // An empty setting falls back to the account's own domain from ConnectionSettings.
        String host = SettingsManager.connectionHost();
        ConnectionConfiguration config = new ConnectionConfiguration(
                host.length() == 0 ? settings.getHost() : host, PORT, settings.getServerName());
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        // Stored before connecting, so getXMPPConnection may return a connection that is not yet
        // authenticated; isConnected checks for that.
        xmppConnection = connection;
        // Added before connect so that no early packet is missed. The null filter accepts every
        // packet.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onPacket(account, packet);
            }
        }, null);
        try {
            connection.connect();
            // Close events go to the OnDisconnectListener managers, and reconnectionSuccessful is
            // treated like a fresh login.
            connection.addConnectionListener(new ConnectionListener() {
                @Override
                public void connectionClosed() {
                    onDisconnect(account);
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    onDisconnect(account);
                }

                @Override
                public void reconnectingIn(int seconds) {
                }

                @Override
                public void reconnectionSuccessful() {
                    onConnected(account);
                }

                @Override
                public void reconnectionFailed(Exception e) {
                }
            });
            connection.login(settings.getUserName(), settings.getPassword(), settings.getResource());
        } catch (Exception e) {
            Log.e(Application.TAG, account + " could not sign in", e);
            // A live socket after the exception means the server answered and refused the login:
            // the error is shown and true ends the retries. No socket means the host was not
            // reached, so false asks for another try.
            boolean refused = connection.isConnected();
            connection.disconnect();
            if (refused) {
                Application.getInstance().onError(R.string.AUTHENTICATION_FAILED);
            }
            return refused;
        }
        // The account may have been removed or replaced while logging in. In that case the new
        // connection is dropped and true ends the loop.
        if (AccountManager.getInstance().getAccount(account) != accountItem) {
            connection.disconnect();
            return true;
        }
        // The roster is fetched before the managers are notified, so they see it loaded.
        connection.getRoster();
        onConnected(account);
        return true;
    }

    private static void onConnected(String account) {
        for (OnConnectedListener listener : Application.getInstance().getManagers(OnConnectedListener.class)) {
            listener.onConnected(account);
        }
    }

    private static void onDisconnect(String account) {
        for (OnDisconnectListener listener : Application.getInstance().getManagers(OnDisconnectListener.class)) {
            listener.onDisconnect(account);
        }
    }

    private static void onPacket(final String account, Packet packet) {
        // Smack messages are converted to the project's Message, which OnPacketListener managers
        // such as MUCManager test for; other packets pass unchanged.
        final Packet handed = packet instanceof org.jivesoftware.smack.packet.Message
                ? Message.from((org.jivesoftware.smack.packet.Message) packet) : packet;
        final String bareAddress = StringUtils.parseBareAddress(packet.getFrom());
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnPacketListener listener : Application.getInstance().getManagers(OnPacketListener.class)) {
                    listener.onPacket(account, bareAddress, handed);
                }
            }
        });
    }
}
