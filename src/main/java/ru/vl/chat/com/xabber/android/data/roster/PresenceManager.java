/*
 * Sends subscribe, subscribed and unsubscribed presences through ConnectionManager, and holds
 * incoming subscribe requests in a list until the user answers. onPacket records each new request
 * once per account and bare address, then tells the UI listeners on the UI thread.
 * acceptSubscription and discardSubscription send the answer and drop the request. All access to
 * the list happens under the list's own lock.
 */
package ru.vl.chat.com.xabber.android.data.roster;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import java.util.ArrayList;
import java.util.Collection;

import ru.vl.chat.Application;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.connection.ConnectionManager;
import ru.vl.chat.com.xabber.android.data.connection.OnPacketListener;

/**
 * Presence subscriptions: requests them, and keeps the requests of others until the user accepts
 * or discards them (Smack is told not to answer them itself).
 */
public class PresenceManager implements OnPacketListener {

    private static final PresenceManager instance = new PresenceManager();

    static {
        // Manual mode makes Smack leave incoming subscribe requests unanswered, so they reach
        // onPacket and wait for the user.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        Application.getInstance().addManager(instance);
    }

    public static PresenceManager getInstance() {
        return instance;
    }

    private final Collection<SubscriptionRequest> requests = new ArrayList<SubscriptionRequest>();

    private void send(String account, String user, Presence.Type type) throws NetworkException {
        Presence presence = new Presence(type);
        presence.setTo(user);
        ConnectionManager.getInstance().sendPacket(account, presence);
    }

    public void requestSubscription(String account, String user) throws NetworkException {
        send(account, user, Presence.Type.subscribe);
    }

    /**
     * A linear search matching account and user; it returns null when no request is held.
     */
    public SubscriptionRequest getSubscriptionRequest(String account, String user) {
        synchronized (requests) {
            for (SubscriptionRequest request : requests) {
                if (request.equals(account, user)) {
                    return request;
                }
            }
        }
        return null;
    }

    public void acceptSubscription(String account, String user) throws NetworkException {
        send(account, user, Presence.Type.subscribed);
        // The request is dropped only after the send returns. When sendPacket throws
        // NetworkException, the request stays so the user can answer again.
        removeRequest(account, user);
    }

    public void discardSubscription(String account, String user) throws NetworkException {
        send(account, user, Presence.Type.unsubscribed);
        removeRequest(account, user);
    }

    private void removeRequest(String account, String user) {
        synchronized (requests) {
            // The lookup takes the same lock again, which Java allows. With no match it removes
            // null, which changes nothing.
            requests.remove(getSubscriptionRequest(account, user));
        }
    }

    @Override
    public void onPacket(final String account, final String bareAddress, Packet packet) {
        if (!(packet instanceof Presence) || ((Presence) packet).getType() != Presence.Type.subscribe) {
            return;
        }
        synchronized (requests) {
            // A repeated request from the same address is not stored twice, but listeners are
            // still told each time.
            if (getSubscriptionRequest(account, bareAddress) == null) {
                requests.add(new SubscriptionRequest(account, bareAddress));
            }
        }
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy so a listener may unregister itself during the call.
                for (OnContactAuthRequestListener listener : new ArrayList<OnContactAuthRequestListener>(
                        Application.getInstance().getUIListeners(OnContactAuthRequestListener.class))) {
                    listener.onContactAuth(account, bareAddress);
                }
            }
        });
    }
}
