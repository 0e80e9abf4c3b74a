/*
 * Keeps, per account, a map from user address to RosterContact, filled from the server roster when
 * the account connects. onConnected registers a roster listener and loads every entry; later
 * additions and updates reload the whole roster through update, while deletions drop keys
 * directly. Every change is announced on the UI thread to the registered OnContactChangedListener
 * instances. All access to the shared contacts map synchronizes on that map, because roster
 * callbacks and UI callers can both reach it.
 */
package ru.vl.chat.com.xabber.android.data.roster;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.account.AccountItem;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.account.OnAccountRemovedListener;
import ru.vl.chat.com.xabber.android.data.connection.OnConnectedListener;
import ru.vl.chat.com.xabber.android.data.entity.BaseEntity;

/**
 * Contacts of each account, taken from the server's roster after connecting and kept in step with
 * it; contacts known only here can be added too.
 */
public class RosterManager implements OnConnectedListener, OnAccountRemovedListener {

    /**
     * Created when the class loads; the static block then registers it with Application, so it
     * receives connection and account-removal events.
     */
    private static final RosterManager instance = new RosterManager();

    static {
        Application.getInstance().addManager(instance);
    }

    public static RosterManager getInstance() {
        return instance;
    }

    /**
     * Account to (user to contact); the inner maps are created lazily by put and dropped whole
     * when the account is removed.
     */
    private final Map<String, Map<String, RosterContact>> contacts = new HashMap<String, Map<String, RosterContact>>();

    /**
     * Returns null both when the account has no contacts yet and when the user is unknown.
     */
    public RosterContact getRosterContact(String account, String user) {
        synchronized (contacts) {
            Map<String, RosterContact> map = contacts.get(account);
            return map == null ? null : map.get(user);
        }
    }

    /**
     * Stores the contact, replacing any with the same account and user, and then notifies
     * listeners with just this contact.
     */
    public void addRosterContact(RosterContact contact) {
        put(contact);
        onContactsChanged(new ArrayList<BaseEntity>(Collections.singleton(contact)));
    }

    /**
     * A second contact for the same account and user replaces the first.
     */
    private void put(RosterContact contact) {
        synchronized (contacts) {
            Map<String, RosterContact> map = contacts.get(contact.getAccount());
            if (map == null) {
                map = new HashMap<String, RosterContact>();
                contacts.put(contact.getAccount(), map);
            }
            map.put(contact.getUser(), contact);
        }
    }

    /**
     * Adds the contact to the server's roster (the server then asks for its subscription).
     */
    public void createContact(String account, String user, String name, Collection<String> groups)
            throws NetworkException {
        // A missing account and a disconnected one are both reported as NOT_CONNECTED, and so is a
        // failure reported by the server.
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        if (accountItem == null || !accountItem.getConnectionThread().isConnected()) {
            throw new NetworkException(R.string.NOT_CONNECTED);
        }
        try {
            // The groups collection is converted with toArray, so it must not be null; an empty
            // one creates the entry with no groups.
            accountItem.getConnectionThread().getXMPPConnection().getRoster()
                    .createEntry(user, name, groups.toArray(new String[groups.size()]));
        } catch (XMPPException e) {
            throw new NetworkException(R.string.NOT_CONNECTED);
        }
    }

    @Override
    public void onConnected(final String account) {
        final Roster roster = AccountManager.getInstance().getAccount(account).getConnectionThread()
                .getXMPPConnection().getRoster();
        // Registered before the initial load, so roster changes that arrive while it runs still
        // trigger a reload.
        roster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<String> addresses) {
                update(account, roster);
            }

            @Override
            public void entriesUpdated(Collection<String> addresses) {
                update(account, roster);
            }

            @Override
            public void entriesDeleted(Collection<String> addresses) {
                synchronized (contacts) {
                    if (contacts.get(account) != null) {
                        // Removes by user address; addresses that are not in the map are ignored.
                        contacts.get(account).keySet().removeAll(addresses);
                    }
                }
                // Listeners get an empty collection here, so they learn that something changed but
                // not which contacts.
                onContactsChanged(new ArrayList<BaseEntity>());
            }

            @Override
            public void presenceChanged(Presence presence) {
            }
        });
        update(account, roster);
    }

    private void update(String account, Roster roster) {
        ArrayList<BaseEntity> changed = new ArrayList<BaseEntity>();
        for (RosterEntry entry : roster.getEntries()) {
            // An existing contact object is reused, so its avatar colour and identity survive the
            // reload; only a new one gets a colour generated.
            RosterContact contact = getRosterContact(account, entry.getUser());
            if (contact == null) {
                contact = new RosterContact(account, entry.getUser(), entry.getName());
                contact.generateAvatarColorId();
            }
            RosterPacket.ItemType type = entry.getType();
            // Subscription as a number: both directions give 2, only to or only from give 1, and
            // anything else, such as none, gives 0.
            contact.setSubscribeValue(type == RosterPacket.ItemType.both ? 2
                    : type == RosterPacket.ItemType.to || type == RosterPacket.ItemType.from ? 1 : 0);
            put(contact);
            // Every roster entry is reported as changed, not only those whose state differs;
            // contacts absent from the roster are left in place here.
            changed.add(contact);
        }
        onContactsChanged(changed);
    }

    private void onContactsChanged(final Collection<BaseEntity> entities) {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener list is copied, so a listener can unregister itself while it is
                // being called.
                for (OnContactChangedListener listener : new ArrayList<OnContactChangedListener>(
                        Application.getInstance().getUIListeners(OnContactChangedListener.class))) {
                    listener.onContactsChanged(entities);
                }
            }
        });
    }

    @Override
    public void onAccountRemoved(String account) {
        synchronized (contacts) {
            // Drops all contacts of the account at once; no listener is notified.
            contacts.remove(account);
        }
    }
}
