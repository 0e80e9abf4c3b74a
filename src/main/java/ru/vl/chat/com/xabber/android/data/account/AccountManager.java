/*
 * Keeps the signed-in accounts in memory. They are loaded from AccountTable at startup and changed
 * through addAccount and removeAccount, which also update the table, start or stop the account's
 * connection and register or drop its push channel. The map keeps insertion order, so accounts are
 * listed in load or add order. Access to the map is synchronized on the manager, and getAccounts
 * hands out copies, so callers can iterate without holding the lock. Changes reach UI listeners
 * only through onAccountChanged, on the UI thread; removals also reach OnAccountRemovedListener
 * managers first.
 */
package ru.vl.chat.com.xabber.android.data.account;

import android.database.Cursor;

import org.jivesoftware.smack.packet.Presence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.ZeroPushHelper;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.OnLoadListener;
import ru.vl.chat.com.xabber.android.data.connection.ConnectionManager;
import ru.vl.chat.com.xabber.android.data.connection.OnConnectedListener;

/**
 * The accounts (user@messenger.example), saved in AccountTable; the first one is the one in use.
 */
public class AccountManager implements OnLoadListener, OnConnectedListener {

    private static final AccountManager instance = new AccountManager();

    static {
        // Registering in the static initializer lets the Application dispatch onLoad and
        // onConnected here as soon as the class is loaded.
        Application.getInstance().addManager(instance);
    }

    private final Map<String, AccountItem> accountItems = new LinkedHashMap<String, AccountItem>();

    private final List<AccountType> accountTypes = Collections.singletonList(new AccountType(
            AccountProtocol.xmpp, "messenger.example", "логин",
            "Логин и пароль учётной записи messenger.example"));

    public static AccountManager getInstance() {
        return instance;
    }

    @Override
    public void onLoad() {
        Cursor cursor = AccountTable.getInstance().list();
        try {
            while (cursor.moveToNext()) {
                String account = AccountTable.getAccount(cursor);
                synchronized (this) {
                    // An account already present, for example one added before loading finished,
                    // keeps its item; the stored row does not overwrite it.
                    if (!accountItems.containsKey(account)) {
                        accountItems.put(account, new AccountItem(account, AccountTable.getPassword(cursor)));
                    }
                }
            }
        } finally {
            // Closed even when reading a row throws.
            cursor.close();
        }
    }

    public synchronized Collection<String> getAccounts() {
        // A copy, so the caller may iterate while accounts are being added or removed.
        return new ArrayList<String>(accountItems.keySet());
    }

    public Collection<String> getAllAccounts() {
        return getAccounts();
    }

    public synchronized AccountItem getAccount(String account) {
        return accountItems.get(account);
    }

    public List<AccountType> getAccountTypes() {
        return accountTypes;
    }

    /**
     * Saves the account (the password only if asked to) and connects it in the background.
     *
     * @return the account, user@host.
     */
    public String addAccount(String user, String password, AccountType accountType, boolean syncable,
                             boolean storePassword) throws NetworkException {
        // Both null and "" are refused before anything is written.
        if (user == null || user.length() == 0) {
            throw new NetworkException(R.string.EMPTY_USER_NAME);
        }
        // For user "ann" the account becomes "ann@" followed by the type's server name.
        String account = user + "@" + accountType.getServerName();
        // The table replaces a row with the same account, so adding an account again overwrites
        // its stored password. Without storePassword an empty password is stored, while the item
        // still gets the real one for this session.
        AccountTable.getInstance().write(account, storePassword ? password : "");
        AccountItem accountItem = new AccountItem(account, password);
        synchronized (this) {
            // A new item for an existing account replaces the old one. The old item's connection
            // thread then stops retrying, because its identity check against getAccount no longer
            // matches.
            accountItems.put(account, accountItem);
        }
        // connect returns at once; the login runs on the connection's own worker thread.
        accountItem.getConnectionThread().connect();
        ZeroPushHelper.getInstance().registerChannel(account, account, account);
        onAccountChanged(account);
        return account;
    }

    public void removeAccount(String account) {
        AccountItem accountItem;
        synchronized (this) {
            // Removing from the map first means a concurrent second removal gets null. It also
            // makes the connection thread's identity check fail, which ends its retries.
            accountItem = accountItems.remove(account);
        }
        // The account is unknown or was already removed, so there is nothing to undo.
        if (accountItem == null) {
            return;
        }
        accountItem.getConnectionThread().disconnect();
        AccountTable.getInstance().removeAccount(account);
        ZeroPushHelper.getInstance().unregisterChannel(account, account, account);
        // Managers such as MUCManager drop the account's stored data here, before the UI listeners
        // hear of the change.
        for (OnAccountRemovedListener listener : Application.getInstance().getManagers(OnAccountRemovedListener.class)) {
            listener.onAccountRemoved(account);
        }
        onAccountChanged(account);
    }

    public ArchiveMode getArchiveMode(String account) {
        // Always local, whatever account is given.
        return ArchiveMode.local;
    }

    public String getNickName(String account) {
        return account;
    }

    public String getVerboseName(String account) {
        return account;
    }

    @Override
    public void onConnected(String account) {
        // Called on the connection's background thread, so the room update is posted to the UI
        // thread.
        Application.getInstance().runOnUiThread(Application.getInstance().startUpdateRoomsAsync);
        onAccountChanged(account);
    }

    /**
     * Tells the UI listeners on the UI thread.
     */
    public void onAccountChanged(String account) {
        // Listeners always get a one-element collection. They are looked up when the runnable
        // runs, not when it is posted.
        final Collection<String> accounts = Collections.singletonList(account);
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnAccountChangedListener listener : Application.getInstance()
                        .getUIListeners(OnAccountChangedListener.class)) {
                    listener.onAccountsChanged(accounts);
                }
            }
        });
    }

    /**
     * Extended away on every connected account (the user left the app idle).
     */
    public void goXa() {
        for (String account : getAccounts()) {
            try {
                // Type available with mode xa and priority 0, sent separately to each account in
                // the snapshot.
                ConnectionManager.getInstance().sendPacket(account,
                        new Presence(Presence.Type.available, null, 0, Presence.Mode.xa));
            } catch (NetworkException e) {
                // not connected: nothing to tell
            }
        }
    }
}
