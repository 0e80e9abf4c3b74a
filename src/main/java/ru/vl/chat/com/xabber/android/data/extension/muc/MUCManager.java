/*
 * Keeps group chat rooms. onLoad rebuilds RoomChats from RoomTable and puts them in MessageManager
 * in place of any regular chat with the same address; createRoom and saveChanges store room data.
 * joinRoom creates or joins the room in the background, moving the chat through waiting, creating
 * and joining to available or unavailable. Rooms marked joined are joined again by onConnected
 * whenever their account logs in, unless the last join was refused as unauthorized. Invitations
 * arriving as packets are kept, one per account and room, and announced through
 * NotificationManager.
 */
package ru.vl.chat.com.xabber.android.data.extension.muc;

import android.database.Cursor;
import android.util.Log;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import ru.vl.chat.Application;
import ru.vl.chat.ZeroPushHelper;
import ru.vl.chat.com.xabber.android.data.OnLoadListener;
import ru.vl.chat.com.xabber.android.data.account.AccountItem;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.account.OnAccountRemovedListener;
import ru.vl.chat.com.xabber.android.data.connection.OnConnectedListener;
import ru.vl.chat.com.xabber.android.data.connection.OnPacketListener;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.data.notification.NotificationManager;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.org.jivesoftware.smack.packet.Message;
import ru.vl.chat.org.jivesoftware.smack.util.StringUtils;

/**
 * Rooms (XEP-0045): kept in RoomTable and as RoomChats in MessageManager, joined through Smack's
 * MultiUserChat, invitations kept until answered.
 */
public class MUCManager implements OnLoadListener, OnConnectedListener, OnPacketListener, OnAccountRemovedListener {
    private static final String TAG = MUCManager.class.getName();

    private static final MUCManager instance = new MUCManager();

    static {
        // Registered when the class loads, so the Application's load, connect, packet and
        // account-removal dispatch reaches this instance.
        Application.getInstance().addManager(instance);
    }

    public static MUCManager getInstance() {
        return instance;
    }

    /**
     * Guarded by synchronizing on the list itself; onPacket keeps at most one invite per account
     * and room.
     */
    private final Collection<RoomInvite> invites = new ArrayList<RoomInvite>();

    /**
     * "account/room" of rooms whose last join was refused as not authorized; they are not joined
     * again on connect until the error is removed.
     */
    private final Collection<String> authorizationErrors = new HashSet<String>();

    @Override
    public void onLoad() {
        Cursor cursor = RoomTable.getInstance().list();
        try {
            while (cursor.moveToNext()) {
                RoomChat roomChat = add(RoomTable.createRoomChat(cursor));
                // A room saved as joined is opened again, but the actual join waits for
                // onConnected.
                if (roomChat.joined) {
                    MessageManager.getInstance().openChat(roomChat.getAccount(), roomChat.getUser());
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Takes the place of a regular chat that has the room's address.
     */
    private RoomChat add(RoomChat roomChat) {
        AbstractChat chat = MessageManager.getInstance().getChat(roomChat.getAccount(), roomChat.getUser());
        // Removing the regular chat first keeps a single chat per account and address in
        // MessageManager.
        if (chat != null) {
            MessageManager.getInstance().removeChat(chat);
        }
        MessageManager.getInstance().addChat(roomChat);
        return roomChat;
    }

    public RoomChat getRoomChat(String account, String room) {
        AbstractChat chat = MessageManager.getInstance().getChat(account, room);
        // Null both when there is no chat and when the chat with that address is a regular one.
        return chat instanceof RoomChat ? (RoomChat) chat : null;
    }

    /**
     * Makes or updates the room's chat and stores it; with join, opens and joins it. The other
     * flags are not used.
     */
    public void createRoom(String account, String room, String nickname, String password, String publicName,
            boolean join, GeoPoint geoPoint, int radius, boolean favorites, boolean b2, String addressLine, int roomType,
            long timestamp, String authorId, boolean b3, boolean b4) {
        RoomChat roomChat = getRoomChat(account, room);
        if (roomChat == null) {
            // An existing RoomChat is reused, so its state and its joined MultiUserChat survive
            // the update.
            roomChat = add(new RoomChat(account, room));
        }
        roomChat.nickname = nickname;
        roomChat.password = password;
        roomChat.setPublicName(publicName);
        roomChat.setGeoPoint(geoPoint);
        roomChat.setRaduis(radius);
        roomChat.favorites = favorites;
        roomChat.setAdressLine(addressLine);
        roomChat.roomType = roomType;
        roomChat.timestamp = timestamp;
        // A null author is stored as "".
        roomChat.authorJid = authorId == null ? "" : authorId;
        roomChat.isSystemNameUsedAsRoomName = StringUtils.parseName(room).equals(roomChat.getPublicNameForSave());
        // joinRoom saves the chat itself, so only the non-joining branch saves here.
        if (join) {
            MessageManager.getInstance().openChat(account, room);
            joinRoom(roomChat);
        } else {
            save(roomChat);
        }
        MessageManager.getInstance().onChatChanged(account, room, false);
    }

    /**
     * Saves to the database; the chat itself is left as it is.
     */
    public void saveChanges(final String account, final String room, final String publicName, boolean b1,
            final GeoPoint geoPoint, final int radius, final boolean favorites, final String addressLine,
            final int roomType, final long timestamp, final String authorJid) {
        final RoomChat roomChat = getRoomChat(account, room);
        // Unknown rooms are not written.
        if (roomChat == null) {
            return;
        }
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // nickname, password and joined are read from the chat when the task runs; the
                // other values are those passed in.
                RoomTable.getInstance().write(account, room, roomChat.nickname, roomChat.password, publicName,
                        geoPoint, radius, favorites, addressLine, roomType, timestamp, authorJid, roomChat.joined);
            }
        });
    }

    private void save(RoomChat roomChat) {
        // Writes the chat's current values.
        saveChanges(roomChat.getAccount(), roomChat.getUser(), roomChat.getPublicNameForSave(), true,
                roomChat.getGeoPoint(), roomChat.getRaduis(), roomChat.favorites, roomChat.getAddressLine(),
                roomChat.roomType, roomChat.timestamp, roomChat.authorJid);
    }

    /**
     * Joins in the background; the room is created when it does not exist. On success the room's
     * push channel is subscribed and queued messages are sent.
     */
    public void joinRoom(final RoomChat roomChat) {
        // joined is set and stored before the connection check, so a room asked for while offline
        // is joined later by onConnected.
        roomChat.joined = true;
        save(roomChat);
        final AccountItem accountItem = AccountManager.getInstance().getAccount(roomChat.getAccount());
        if (accountItem == null || !accountItem.getConnectionThread().isConnected()) {
            // With no logged-in connection, the room waits for onConnected.
            setState(roomChat, RoomState.waiting);
            return;
        }
        setState(roomChat, RoomState.creating);
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                String account = roomChat.getAccount();
                String room = roomChat.getUser();
                MultiUserChat multiUserChat = new MultiUserChat(accountItem.getConnectionThread().getXMPPConnection(), room);
                try {
                    try {
                        // create followed by an empty submit form makes the room with its default
                        // configuration.
                        multiUserChat.create(roomChat.nickname);
                        multiUserChat.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
                    } catch (XMPPException e) {
                        // Also said for a room that exists or was made all the same; joining follows.
                        setState(roomChat, RoomState.joining);
                        DiscussionHistory history = new DiscussionHistory();
                        if (roomChat.getLastTime() != null) {
                            // History starts one millisecond after the last stored message so that
                            // message is not delivered again: a last message at 1000 ms asks for
                            // history since 1001 ms. Without a last time, no start is set.
                            history.setSince(new Date(roomChat.getLastTime().getTime() + 1));
                        }
                        // A failed join throws XMPPException to the outer catch.
                        multiUserChat.join(roomChat.nickname, roomChat.password, history,
                                SmackConfiguration.getPacketReplyTimeout());
                    }
                    // Stored only after success, so removeRoom and renameRoom see either a joined
                    // MultiUserChat or null.
                    roomChat.multiUserChat = multiUserChat;
                    // A successful join clears an earlier refusal.
                    authorizationErrors.remove(account + "/" + room);
                    ZeroPushHelper.getInstance().registerChannel(account, account, room);
                    setState(roomChat, RoomState.available);
                    // Messages queued while the room was unavailable go out on the UI thread.
                    Application.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            roomChat.sendMessages();
                        }
                    });
                } catch (XMPPException e) {
                    Log.e(TAG, "join " + room + ": " + e.getMessage());
                    // Code 401 means not authorized. The room is remembered so onConnected skips
                    // it until removeAuthorizationError or a successful join.
                    if (e.getXMPPError() != null && e.getXMPPError().getCode() == 401) {
                        authorizationErrors.add(account + "/" + room);
                    }
                    // joined stays true, so failures other than 401 are retried on the next login.
                    setState(roomChat, RoomState.unavailable);
                }
            }
        });
    }

    private void setState(RoomChat roomChat, RoomState state) {
        // Called from background threads as well as the caller's; onChatChanged lets the UI redraw
        // the state.
        roomChat.state = state;
        MessageManager.getInstance().onChatChanged(roomChat.getAccount(), roomChat.getUser(), false);
    }

    /**
     * Leaves the room, deletes it and unsubscribes its push channel.
     */
    public void removeRoom(final String account, final String room) {
        final RoomChat roomChat = getRoomChat(account, room);
        if (roomChat == null) {
            return;
        }
        // Removed from MessageManager first, so getRoomChat returns null and later calls for this
        // room do nothing.
        MessageManager.getInstance().removeChat(roomChat);
        if (roomChat.joined) {
            // Unregistered only when the chat is marked joined.
            ZeroPushHelper.getInstance().unregisterChannel(account, account, room);
        }
        // Detached before the background task, so the chat no longer refers to it.
        final MultiUserChat multiUserChat = roomChat.multiUserChat;
        roomChat.multiUserChat = null;
        roomChat.state = RoomState.unavailable;
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Leaves only if still joined; the row is then deleted in the same task.
                if (multiUserChat != null && multiUserChat.isJoined()) {
                    multiUserChat.leave();
                }
                RoomTable.getInstance().remove(account, room);
            }
        });
    }

    /**
     * Saves the room and sends its public name in the room configuration (owners only).
     */
    public void renameRoom(final RoomChat roomChat) {
        // The public name is stored even when the account is offline or the server update fails.
        save(roomChat);
        final AccountItem accountItem = AccountManager.getInstance().getAccount(roomChat.getAccount());
        if (accountItem == null) {
            return;
        }
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the joined MultiUserChat, or a new one on the current connection. Any
                    // failure, including the server refusing a non-owner, is only logged.
                    MultiUserChat multiUserChat = roomChat.multiUserChat != null ? roomChat.multiUserChat
                            : new MultiUserChat(accountItem.getConnectionThread().getXMPPConnection(), roomChat.getUser());
                    Form form = multiUserChat.getConfigurationForm().createAnswerForm();
                    // Sets the room configuration's room-name field to the public name.
                    form.setAnswer("muc#roomconfig_roomname", roomChat.getPublicNameForSave());
                    multiUserChat.sendConfigurationForm(form);
                } catch (Exception e) {
                    Log.e(TAG, "rename " + roomChat.getUser() + ": " + e.getMessage());
                }
            }
        });
    }

    public void removeAuthorizationError(String account, String room) {
        // Lets onConnected join the room again.
        authorizationErrors.remove(account + "/" + room);
    }

    public String getNickname(String account, String room) {
        RoomChat roomChat = getRoomChat(account, room);
        // "" when there is no such room.
        return roomChat == null ? "" : roomChat.nickname;
    }

    public RoomInvite getInvite(String account, String room) {
        // Linear search under the list lock. The lock is reentrant, so onPacket can call this
        // while already holding it.
        synchronized (invites) {
            for (RoomInvite invite : invites) {
                if (invite.equals(account, room)) {
                    return invite;
                }
            }
        }
        return null;
    }

    public void removeInvite(RoomInvite roomInvite) {
        synchronized (invites) {
            invites.remove(roomInvite);
        }
        // The notification is removed outside the lock.
        NotificationManager.getInstance().removeInvite(roomInvite);
    }

    /**
     * Keeps an invitation to a room and announces it.
     */
    @Override
    public void onPacket(String account, String bareAddress, Packet packet) {
        // The invitation is the muc#user "x" extension. Message here is the project's type, which
        // ConnectionThread produces for every incoming message.
        PacketExtension extension = packet.getExtension("x", "http://jabber.org/protocol/muc#user");
        if (!(packet instanceof Message) || !(extension instanceof MUCUser) || ((MUCUser) extension).getInvite() == null) {
            return;
        }
        MUCUser.Invite invite = ((MUCUser) extension).getInvite();
        // bareAddress, the packet's sender, is the room; invite.getFrom() is the inviting user.
        RoomInvite roomInvite = new RoomInvite(account, bareAddress, invite.getFrom(), invite.getReason());
        synchronized (invites) {
            // Replaces an earlier invite for the same room; remove(null) when there is none
            // changes nothing.
            invites.remove(getInvite(account, bareAddress));
            invites.add(roomInvite);
        }
        // Announced after the lock is released.
        NotificationManager.getInstance().onInvite(roomInvite);
    }

    /**
     * Joins again the rooms the user joined, except those refused as not authorized.
     */
    @Override
    public void onConnected(String account) {
        // Called on the connection's thread. Rooms are collected under MessageManager's chat lock
        // and joined after it is released, since joinRoom calls back into MessageManager.
        ArrayList<RoomChat> rooms = new ArrayList<RoomChat>();
        synchronized (MessageManager.lockGetChats) {
            for (AbstractChat chat : MessageManager.getInstance().getChats()) {
                // Only this account's rooms that the user joined, skipping those refused with 401.
                if (chat instanceof RoomChat && chat.getAccount().equals(account) && ((RoomChat) chat).joined
                        && !authorizationErrors.contains(account + "/" + chat.getUser())) {
                    rooms.add((RoomChat) chat);
                }
            }
        }
        for (RoomChat roomChat : rooms) {
            joinRoom(roomChat);
        }
    }

    @Override
    public void onAccountRemoved(final String account) {
        // Deletes the account's stored room rows in the background.
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                RoomTable.getInstance().removeAccount(account);
            }
        });
    }
}
