/*
 * Keeps every open chat of every account in one list guarded by lockGetChats and routes traffic
 * through it. Incoming packets are posted to the UI thread and matched to a chat by account and
 * bare address. A regular chat is created only for a chat or normal message that has content.
 * Outgoing messages are created in their chat and either sent at once or handed to UploadChatImage
 * first, and on connect each chat of the account sends its queue. Listeners learn of changes
 * through onChatChanged; onLoad reopens stored chats, and onAccountRemoved drops them with their
 * account.
 */
package ru.vl.chat.com.xabber.android.data.message;

import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.UploadChatImage;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.OnLoadListener;
import ru.vl.chat.com.xabber.android.data.account.OnAccountRemovedListener;
import ru.vl.chat.com.xabber.android.data.connection.OnConnectedListener;
import ru.vl.chat.com.xabber.android.data.connection.OnPacketListener;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomState;
import ru.vl.chat.com.xabber.android.data.notification.NotificationManager;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.org.jivesoftware.smack.packet.Message;

/**
 * Keeps the chats of every account, sends messages and hands incoming ones to their chat. Chat
 * contents change on the UI thread.
 */
public class MessageManager implements OnLoadListener, OnPacketListener, OnConnectedListener,
        OnAccountRemovedListener {

    /**
     * Held while the chat collection is walked or changed.
     */
    public static final Object lockGetChats = new Object();

    /**
     * Created before the static block, so the block registers a non-null instance.
     */
    private static final MessageManager instance = new MessageManager();

    static {
        Application.getInstance().addManager(instance);
    }

    public static MessageManager getInstance() {
        return instance;
    }

    /**
     * Guarded by lockGetChats; lookups scan it in order, comparing account and user.
     */
    private final Collection<AbstractChat> chats = new ArrayList<AbstractChat>();

    /**
     * The chat now on screen, or null; removeChat clears it when that chat is removed.
     */
    private AbstractChat visibleChat;

    private boolean contactlistVisible;

    /**
     * Opens again every chat that has stored messages (MUCManager puts room chats in place of
     * those of rooms).
     */
    @Override
    public void onLoad() {
        Cursor cursor = MessageTable.getInstance().listChats();
        try {
            while (cursor.moveToNext()) {
                // Columns 0 and 1 are account and user. A chat already present, such as a room
                // chat, is kept rather than replaced with a regular one.
                if (getChat(cursor.getString(0), cursor.getString(1)) == null) {
                    openChat(cursor.getString(0), cursor.getString(1));
                }
            }
        } finally {
            // Closed in finally, so an exception from openChat doesn't leave the cursor open.
            cursor.close();
        }
    }

    public AbstractChat getChat(String account, String user) {
        // The lock is reentrant, so getOrCreateChat can call this while already holding it.
        synchronized (lockGetChats) {
            for (AbstractChat chat : chats) {
                if (chat.equals(account, user)) {
                    return chat;
                }
            }
        }
        return null;
    }

    /**
     * Null when account or user is missing.
     */
    public AbstractChat getOrCreateChat(String account, String user) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(user)) {
            return null;
        }
        synchronized (lockGetChats) {
            // Lookup and add happen under one lock, so two threads can't both create a chat for
            // the same pair.
            AbstractChat chat = getChat(account, user);
            if (chat == null) {
                // Always a RegularChat; a room's chat must be added with addChat before its first
                // packet, or that packet is handled by a regular chat.
                chat = new RegularChat(account, user);
                chats.add(chat);
            }
            return chat;
        }
    }

    public void addChat(AbstractChat chat) {
        synchronized (lockGetChats) {
            // No duplicate check: the caller must make sure no chat for the same account and user
            // is present, since getChat returns only the first match.
            chats.add(chat);
        }
    }

    public void removeChat(AbstractChat chat) {
        synchronized (lockGetChats) {
            chats.remove(chat);
        }
        if (visibleChat == chat) {
            visibleChat = null;
        }
    }

    /**
     * Live view; walk it while holding lockGetChats.
     */
    public Collection<AbstractChat> getChats() {
        // The view follows later changes, so walking it without the lock while another thread adds
        // or removes a chat can throw ConcurrentModificationException.
        return Collections.unmodifiableCollection(chats);
    }

    public Collection<AbstractChat> getActiveChats() {
        // A copy, so callers can walk it without the lock and later changes don't affect it.
        ArrayList<AbstractChat> result = new ArrayList<AbstractChat>();
        synchronized (lockGetChats) {
            for (AbstractChat chat : chats) {
                if (chat.isActive()) {
                    result.add(chat);
                }
            }
        }
        return result;
    }

    /**
     * Messages of the chat, oldest first; none without a chat.
     */
    public Collection<MessageItem> getMessages(String account, String user) {
        AbstractChat chat = getChat(account, user);
        return chat == null ? Collections.<MessageItem>emptyList() : chat.getMessages();
    }

    public void openChat(String account, String user) {
        AbstractChat chat = getOrCreateChat(account, user);
        // Null when account or user is empty, and then nothing is opened.
        if (chat != null) {
            chat.openChat();
        }
    }

    public void closeChat(String account, String user) {
        AbstractChat chat = getChat(account, user);
        if (chat != null) {
            chat.closeChat();
            // Listeners hear of the closed chat with incoming false.
            onChatChanged(account, user, false);
        }
    }

    public boolean isVisibleChat(AbstractChat chat) {
        return chat == visibleChat;
    }

    /**
     * Set by the chat screen while it shows a chat (null when it shows none): its messages become
     * read, its notice goes away and a room that is not joined is joined.
     */
    public void setVisibleChat(AbstractChat chat) {
        visibleChat = chat;
        // The field is set first, so null clears the visible chat before returning.
        if (chat == null) {
            return;
        }
        chat.readAllMessages();
        chat.unreadMessages = 0;
        NotificationManager.getInstance().removeMessageNotification(chat.getAccount(), chat.getUser());
        // Only unavailable rooms are joined; a room that is joining or waiting is left alone.
        if (chat instanceof RoomChat && ((RoomChat) chat).getState() == RoomState.unavailable) {
            MUCManager.getInstance().joinRoom((RoomChat) chat);
        }
    }

    public boolean isContactlistVisible() {
        return contactlistVisible;
    }

    public void setContactlistVisible(boolean contactlistVisible) {
        this.contactlistVisible = contactlistVisible;
    }

    /**
     * Tells the UI listeners, on the UI thread.
     */
    public void onChatChanged(final String account, final String user, final boolean incoming) {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy, so a listener may register or unregister during dispatch.
                for (OnChatChangedListener listener : new ArrayList<OnChatChangedListener>(
                        Application.getInstance().getUIListeners(OnChatChangedListener.class))) {
                    listener.onChatChanged(account, user, incoming);
                }
            }
        });
    }

    /**
     * With sendNow false the message waits: its photo is uploaded first (UploadChatImage), then
     * it is sent. Such a message is stored at once.
     */
    public void sendMessage(String account, String user, String text, String photoUrl, String photoPath,
            GeoPoint geoPoint, boolean sendNow) {
        // Account and user must be non-empty: otherwise getOrCreateChat returns null and the next
        // line fails.
        AbstractChat chat = getOrCreateChat(account, user);
        MessageItem messageItem = chat.newMessage(null, null, text, photoUrl, photoPath, geoPoint, null, null,
                false, false, false, false, true, sendNow, sendNow ? null : Packet.nextID(), false, false);
        if (sendNow) {
            chat.sendMessages();
        } else {
            UploadChatImage.upload(messageItem);
        }
    }

    /**
     * Uploads the photo again when it has no address yet, otherwise queues the message and sends
     * the queue.
     */
    public void resendMessage(MessageItem messageItem) {
        AbstractChat chat = messageItem.getChat();
        // Cleared before either path, so the retry starts without the error flag.
        messageItem.error = false;
        // A local photo with no address yet goes back to upload; otherwise the message itself is
        // queued again.
        if (messageItem.getPhotoPath() != null && messageItem.getPhotoUrl() == null) {
            UploadChatImage.upload(messageItem);
        } else {
            // The contains check keeps a repeated resend from queuing the same item twice.
            if (!chat.sendQuery.contains(messageItem)) {
                chat.sendQuery.add(messageItem);
            }
            chat.sendMessages();
        }
        onChatChanged(chat.getAccount(), chat.getUser(), false);
    }

    public void removeMessage(MessageItem messageItem) {
        AbstractChat chat = messageItem.getChat();
        chat.removeMessage(messageItem);
        onChatChanged(chat.getAccount(), chat.getUser(), false);
    }

    public void removeMessageFromServer(MessageItem messageItem) {
        // Does the same as removeMessage; nothing is sent to the server from here.
        removeMessage(messageItem);
    }

    public static Collection<Long> getMessageIds(Collection<MessageItem> messageItems, boolean clearId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (MessageItem messageItem : messageItems) {
            // Items without an id are skipped: ids 5, null and 7 give [5, 7], and with clearId
            // those two items' ids become null.
            if (messageItem.getId() != null) {
                ids.add(messageItem.getId());
                if (clearId) {
                    messageItem.setId(null);
                }
            }
        }
        return ids;
    }

    /**
     * Writes the loaded messages of the chat as text lines to fileName on the external storage.
     */
    public File exportChat(String account, String user, String fileName) throws NetworkException {
        // The file is created, or overwritten, in the root of external storage.
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        DateFormat format = DateFormat.getDateTimeInstance();
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                // Iterates a copy of the chat's messages, so changes during the export don't
                // affect the loop; a chat is created if none exists.
                for (MessageItem item : new ArrayList<MessageItem>(getOrCreateChat(account, user).getMessages())) {
                    // Outgoing lines show the account. Incoming ones show the sender's resource,
                    // e.g. a room occupant's nickname, or the user when the resource is empty.
                    String name = !item.isIncoming() ? account
                            : TextUtils.isEmpty(item.getResource()) ? user : item.getResource();
                    writer.write(format.format(item.getTimestamp()) + " " + name + ": " + item.getText()
                            + (item.getPhotoUrl() == null ? "" : " " + item.getPhotoUrl()) + "\n");
                }
            } finally {
                // Closed in finally, so a failed write still releases the file.
                writer.close();
            }
        } catch (IOException e) {
            // Every IOException, from opening or from writing, is reported with this one message.
            throw new NetworkException(R.string.no_external_card_space_warning);
        }
        return file;
    }

    public static Date getDelay(Packet packet) {
        // Prefers the urn:xmpp:delay extension and falls back to the jabber:x:delay one; null when
        // neither is present or the extension isn't DelayInformation.
        PacketExtension extension = packet.getExtension("delay", "urn:xmpp:delay");
        if (extension == null) {
            extension = packet.getExtension("x", "jabber:x:delay");
        }
        return extension instanceof DelayInformation ? ((DelayInformation) extension).getStamp() : null;
    }

    /**
     * A chat or normal message from someone without a chat opens a new regular chat; room
     * invitations are left to MUCManager.
     */
    @Override
    public void onPacket(final String account, final String bareAddress, final Packet packet) {
        if (!(packet instanceof Message) || packet.getExtension("x", "http://jabber.org/protocol/muc#user") != null) {
            return;
        }
        final Message message = (Message) packet;
        // Chat lookup and creation are posted to the UI thread, where chat contents change.
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbstractChat chat = getChat(account, bareAddress);
                if (chat == null) {
                    // The packet is filtered only when no chat exists yet. Then a headline or
                    // groupchat from an unknown address, or a message with neither body nor photo,
                    // is dropped, while an existing chat receives every message.
                    if ((message.getType() != Message.Type.chat && message.getType() != Message.Type.normal)
                            || (message.getBody() == null && message.getPhotoUrl() == null)) {
                        return;
                    }
                    chat = getOrCreateChat(account, bareAddress);
                }
                chat.onPacket(bareAddress, message);
            }
        });
    }

    /**
     * Sends what was queued while offline.
     */
    @Override
    public void onConnected(final String account) {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // chatsOf returns a copy, so sending neither walks the shared list nor holds its
                // lock.
                for (AbstractChat chat : chatsOf(account)) {
                    chat.sendMessages();
                }
            }
        });
    }

    @Override
    public void onAccountRemoved(final String account) {
        // In-memory chats are removed at once on the calling thread; the stored messages are
        // deleted later in the background.
        for (AbstractChat chat : chatsOf(account)) {
            removeChat(chat);
        }
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                MessageTable.getInstance().removeAccount(account);
            }
        });
    }

    private Collection<AbstractChat> chatsOf(String account) {
        // Copies under the lock, so callers can remove chats while iterating the result.
        ArrayList<AbstractChat> result = new ArrayList<AbstractChat>();
        synchronized (lockGetChats) {
            for (AbstractChat chat : chats) {
                // Every chat's account must be non-null; a null account argument matches none.
                if (chat.getAccount().equals(account)) {
                    result.add(chat);
                }
            }
        }
        return result;
    }
}
