/*
 * Keeps the in-memory message list of one conversation and links it to the local message table,
 * the notification layer and the outgoing connection. When the chat is built, a background task
 * reads the stored rows, and a UI-thread task then merges them. Older rows that are read and sent
 * are held only as ids in historyIds until loadHistory brings them in. newMessage decides whether
 * each new item is stored, notified and queued, and sendQueue turns queued items into packets.
 * Database writes run in background tasks, while list changes happen on the calling thread or in
 * tasks posted to the UI thread. The fields messages, sendQuery and historyIds are shared by all
 * of these paths.
 */
package ru.vl.chat.com.xabber.android.data.message;

import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.vl.chat.Application;
import ru.vl.chat.com.xabber.android.DownloadChatImage;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.account.ArchiveMode;
import ru.vl.chat.com.xabber.android.data.connection.ConnectionManager;
import ru.vl.chat.com.xabber.android.data.entity.BaseEntity;
import ru.vl.chat.com.xabber.android.data.extension.archive.MessageArchiveManager;
import ru.vl.chat.com.xabber.android.data.extension.cs.ChatStateManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.message.chat.ChatManager;
import ru.vl.chat.com.xabber.android.data.notification.NotificationManager;
import ru.vl.chat.com.xabber.xmpp.archive.SaveMode;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.org.jivesoftware.smack.packet.Message;
import ru.vl.chat.org.jivesoftware.smack.packet.Packet;
import ru.vl.chat.org.jivesoftware.smack.util.StringUtils;
import ru.vl.chat.org.jivesoftware.smackx.packet.DelayInformation;

/**
 * Subclasses supply the destination and packet type through getTo and getType, and the short
 * newMessage overload. They can adjust sending through prepareText, canSendMessage and the
 * onComplete and onDisconnect hooks.
 */
public abstract class AbstractChat extends BaseEntity {

    public static final String TAG = "AbstractChatTAG";

    /**
     * Used only by newMessage. While the flag is set, timestamp holds the arrival time of the last
     * message, and tickers are not shown. The first message after a gap of more than 1000 ms
     * clears both fields, but is not notified itself.
     */
    public boolean isZeroPushNotificationWasReceived = false;
    public long timestamp = 0;

    /**
     * Incremented by loadMessages for each stored incoming unread row, and by newMessage for a
     * passed RegularChat that is not visible. Nothing in this class decrements it.
     */
    public int unreadMessages = 0;

    /**
     * Tag given to items created with save false, and to sent items whose archive save mode is
     * fls.
     */
    private static final String NO_RECORD_TAG = "com.xabber.android.data.message.NO_RECORD_TAG";

    /**
     * A random 12-character string at construction. It is set as the thread of every outgoing
     * packet and used to look up the archive save mode.
     */
    private String threadId;

    protected boolean active;

    /**
     * openChat sets trackStatus, but nothing here clears it. firstNotification is reset to true by
     * closeChat and consumed by getFirstNotification.
     */
    protected boolean trackStatus;
    protected boolean firstNotification;

    /**
     * Outgoing items not yet marked sent. updateSendQuery adds them and sendQueue drains them.
     */
    protected final Collection<MessageItem> sendQuery;

    /**
     * Size of the sliding window of read and sent rows that loadMessages keeps in memory. It is
     * also the base of getRequiredMessageCount.
     */
    private static final int PRELOADED_MESSAGES = 100;

    /**
     * Re-sorted by the items' natural order after each bulk change, and the last* fields are
     * recomputed from it.
     */
    protected final List<MessageItem> messages;

    /**
     * Ids of stored rows that loadMessages left out of memory. loadHistory consumes them once and
     * then clears them.
     */
    protected final Collection<Long> historyIds;

    /**
     * Set by sort() to the latest item without an action. removeAllMessages resets lastText and
     * lastMessage but not lastTime.
     */
    protected Date lastTime;
    protected MessageItem lastMessage;
    protected String lastText;

    /**
     * Loading is queued only after every collection exists. The messages list stays empty until
     * the UI-thread task posted by loadMessages runs.
     */
    protected AbstractChat(String account, String user) {
        super(account, user);
        this.threadId = StringUtils.randomString(12);
        this.active = false;
        this.trackStatus = false;
        this.firstNotification = true;


        this.lastText = "";
        this.lastMessage = null;
        this.lastTime = null;
        this.historyIds = new ArrayList<Long>();
        this.messages = new ArrayList<MessageItem>();
        this.sendQuery = new ArrayList<MessageItem>();

        Application.getInstance().runInBackground(new Runnable() {
            public void run() {
                loadMessages();
            }
        });
    }

    /**
     * Rows are visited in the order the table returns them. As long as every row seen is read and
     * sent, only the last 100 are kept, and older ones become history ids. At the first unread or
     * unsent row, the window is flushed and every later row is kept. Example: 150 read-and-sent
     * rows followed by one unread row put 50 ids in historyIds and load 101 items.
     */
    private void loadMessages() {
        final ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
        final LinkedList<MessageItem> recentMessageItems = new LinkedList<MessageItem>();
        boolean isHistory = false;
        Cursor cursor;
        cursor = MessageTable.getInstance().list(account, user);
        try {
            if (cursor.moveToFirst()) {
                do {
                    final MessageItem messageItem = createMessageItem(cursor);

                    // Counted for every row, including rows whose ids end up in historyIds.
                    if (messageItem.isIncoming() && !messageItem.isRead()) {
                        unreadMessages++;
                    }
                    if (isHistory) {
                        messageItems.add(messageItem);
                    } else {
                        recentMessageItems.addLast(messageItem);
                        if (messageItem.isRead() && messageItem.isSent()) {
                            // The window grows to 101 after addLast, then drops its oldest row, so
                            // it holds 100 once full.
                            if (recentMessageItems.size() > PRELOADED_MESSAGES) {
                                final MessageItem historyItem = recentMessageItems.removeFirst();
                                historyIds.add(historyItem.getId());
                            }
                        } else {
                            // The current row was already appended to the window, so it is
                            // included in this flush.
                            isHistory = true;
                            messageItems.addAll(recentMessageItems);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Rows collected before a read failure are still merged below.
            Log.e("tagg", e.getMessage());
        } finally {
            cursor.close();
        }

        // No unread or unsent row was found, so the window (at most 100 rows) is all that is
        // loaded.
        if (!isHistory) {
            messageItems.addAll(recentMessageItems);
        }

        if (messageItems.size() > 0) {
            Application.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (MessageItem messageItem : messageItems) {
                        boolean isHasError = false;

                        boolean isHasPhotoUrl = messageItem.getPhotoUrl() != null;
                        boolean isHasPhotoPath = messageItem.getPhotoPath() != null;

                        // A stored item with a local image path but no photo URL is marked as an
                        // error instead of being queued. Other items are queued only if not yet
                        // sent.
                        if (isHasPhotoPath && !isHasPhotoUrl) {
                            isHasError = true;
                        }

                        if (!isHasError) {
                            updateSendQuery(messageItem);
                        } else {
                            messageItem.markAsError();
                        }
                    }
                    addMessages(messageItems);
                }
            });
        }
    }

    /**
     * sort() refreshes lastText, lastTime and lastMessage. The listener is told no incoming
     * message arrived.
     */
    private void addMessages(Collection<MessageItem> messageItems) {
        messages.addAll(messageItems);
        sort();
        MessageManager.getInstance().onChatChanged(account, user, false);
    }

    /**
     * The three literals fill the slots that newMessage fills with incoming, unencrypted and
     * offline. Every loaded item therefore gets true, false and false there.
     */
    private MessageItem createMessageItem(Cursor cursor) {
        final MessageItem messageItem = new MessageItem(this,
                MessageTable.getTag(cursor),
                MessageTable.getResource(cursor),
                MessageTable.getText(cursor),
                MessageTable.getPhotoUri(cursor),
                MessageTable.getPhotoPath(cursor),
                MessageTable.getGeoPoint(cursor),
                MessageTable.getAction(cursor),
                MessageTable.getTimeStamp(cursor),
                MessageTable.getDelayTimeStamp(cursor),
                MessageTable.isIncoming(cursor),
                MessageTable.isRead(cursor),
                MessageTable.isSent(cursor),
                MessageTable.hasError(cursor),
                true,
                false,
                false,
                MessageTable.getPacketId(cursor),
                MessageTable.isDeletedFromServer(cursor)

        );
        // The row id lets later markAsRead, markAsError and removeMessages calls address this row.
        messageItem.setId(MessageTable.getId(cursor));
        return messageItem;
    }

    /**
     * Rescans the whole table and keeps the rows whose ids are in historyIds, using a linear
     * contains check per row. Unlike loadMessages, a read failure is not caught: the cursor is
     * closed and historyIds keeps its ids.
     */
    private void loadHistory() {
        if (!historyIds.isEmpty()) {
            final ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
            Cursor cursor;
            cursor = MessageTable.getInstance().list(account, user);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        final MessageItem messageItem = createMessageItem(cursor);
                        if (historyIds.contains(messageItem.getId())) {
                            messageItems.add(messageItem);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            // Cleared before the UI task is posted, so a second request finds nothing to load.
            historyIds.clear();

            Application.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addMessages(messageItems);
                }
            });
        }
    }

    /**
     * Drops local copies that a downloaded archive page replaces. These are sent items with no
     * action and no error that are either offline, tagged with messageId, or untagged when the
     * page is full. It then merges the page and returns the net growth, never below 0. Example: 10
     * items, 3 dropped, 5 added gives 12 and returns 2; with 2 added it returns 0. messageId must
     * not be null, because equals is called on it.
     */
    public int onMessageDownloaded(String messageId, Collection<MessageItem> messageItems, boolean isPageFull) {
        int oldSize = messages.size();
        for (Iterator<MessageItem> iterator = messages.iterator(); iterator.hasNext(); ) {
            MessageItem message = iterator.next();
            if (message.getAction() == null && !message.isError() && message.isSent()
                    && ((isPageFull && message.getTag() == null)
                    || message.isOffline() || messageId.equals(message.getTag()))) {
                iterator.remove();
            }
        }

        messages.addAll(messageItems);
        sort();
        MessageManager.getInstance().onChatChanged(account, user, false);

        return Math.max(0, messages.size() - oldSize);
    }

    public boolean isActive() {
        return active;
    }

    void openChat() {
        active = true;
        trackStatus = true;
    }

    void closeChat() {
        active = false;
        firstNotification = true;
    }

    boolean isStatusTrackingEnabled() {
        return trackStatus;
    }

    /**
     * Returns true once after construction or after closeChat, then false until the next
     * closeChat.
     */
    public boolean getFirstNotification() {
        boolean result = firstNotification;
        firstNotification = false;
        return result;
    }

    void requestToLoadLocalHistory() {
        Application.getInstance().runInBackground(new Runnable() {
            public void run() {
                loadHistory();
            }
        });
    }

    /**
     * A read-only view backed by the live list, so later changes show through it.
     */
    Collection<MessageItem> getMessages() {
        return Collections.unmodifiableCollection(messages);
    }

    /**
     * Overridable. By default it notifies unless the message events setting is none.
     */
    protected boolean notifyAboutMessage() {
        return SettingsManager.eventsMessage() != SettingsManager.EventsMessage.none;
    }

    /**
     * Passes incoming true, notify false, save true, sendImmediately true and no packet id.
     * Because the action is set, the item starts read, marked sent and not saved, so it never
     * enters sendQuery.
     */
    public void newAction(String resource, String text, String photoUrl,
            String photoPath, GeoPoint geoPoint, ChatAction action) {
        newMessage(null, resource, text, photoUrl, photoPath, geoPoint, action,
                null, true, false, false, false, true, true, null, false, false);
    }

    protected abstract MessageItem newMessage(String resource, String text,
            String photoUrl, GeoPoint geoPoint, boolean notify);

    protected MessageItem newMessage(final AbstractChat abstractChat,
            String resource, String text, String photoUrl, String photoPath,
            GeoPoint geoPoint, final ChatAction action, Date timestamp,
            boolean incoming, boolean notify, boolean unencrypted,
            boolean offline, boolean save, boolean sendImmediately,
            final String packetId, boolean isReceiptNotificationNeed, boolean toHead) {
        // A chat counts as visible only while it is shown and the contact list is not.
        final boolean visibleChat = MessageManager.getInstance().isVisibleChat(
                this)
                && !MessageManager.getInstance().isContactlistVisible();
        boolean initRead = false;
        // Goes into the slot that createMessageItem fills from isSent. Outgoing items start
        // unsent, so updateSendQuery queues them.
        boolean writeable = incoming;

        // Every item needs an action or a text. Null resource and text are stored as empty
        // strings.
        if (action == null && text == null) {
            throw new IllegalArgumentException();
        }

        if (resource == null) {
            resource = "";
        }

        if (text == null) {
            text = "";
        }

        boolean saveMessage;
        // Actions and the dontStore mode are never saved. Otherwise an item is saved if the mode
        // saves locally, if the item is outgoing, or if the mode is unreadOnly, since initRead is
        // still false here. Example: an incoming item under unreadOnly is saved. The per-contact
        // setting can still veto saving.
        if (action != null) {
            initRead = true;
            writeable = true;
            saveMessage = false;
        } else {
            final ArchiveMode archiveMode = AccountManager.getInstance().getArchiveMode(account);
            if (archiveMode == ArchiveMode.dontStore) {
                saveMessage = false;
            } else {
                saveMessage = archiveMode.saveLocally() || !writeable
                        || (!initRead && archiveMode == ArchiveMode.unreadOnly);
            }
            if (saveMessage) {
                saveMessage = ChatManager.getInstance().isSaveMessages(account, user);
            }
        }

        // A missing timestamp means "now" for the sent time. The timestamp itself stays null as
        // the delay time.
        Date sentTime = timestamp == null ? new Date() : timestamp;

        // Outgoing items and items to be notified mark the chat active and tracked.
        if (notify || !incoming) {
            openChat();
        }

        if (!incoming) {
            notify = false;
        }

        if (notify && !notifyAboutMessage()) {
            // There is nothing to show.
            notify = false;
        }

        boolean showTicker = notify && !MessageManager.getInstance().isContactlistVisible();

        // In a visible chat the notify flag is dropped. The ticker stays only if the contact is
        // set to notify even when visible.
        if (visibleChat && showTicker) {
            notify = false;
            if (!ChatManager.getInstance().isNotifyVisible(account, user)) {
                showTicker = false;
            }
        }

        // Forcing writeable makes the item count as sent, so it is not queued. It is marked
        // delivered below.
        if (isReceiptNotificationNeed) {
            writeable = true;
        }

        // Reuses an image already downloaded to the cache path derived from the URL.
        if (photoUrl != null && photoPath == null) {
            final String filepath = DownloadChatImage.getDestinationFilenameFromUrl(photoUrl);
            if (filepath != null) {
                File imageFile = new File(filepath);
                if (imageFile.exists()) {
                    photoPath = filepath;
                }
            }
        }

        // Room messages stamped in the future are clamped to the current time, both as the sent
        // time and as the delay time.
        if ((this instanceof RoomChat) && timestamp != null) {
            if (timestamp.after(new Date())) {
                timestamp = sentTime = new Date();
            }
        }

        final MessageItem messageItem = new MessageItem(this,
                save ? null : NO_RECORD_TAG, resource, text, photoUrl,
                photoPath, geoPoint, action, sentTime, timestamp, incoming,
                initRead, writeable, false, incoming, unencrypted, offline,
                packetId, false);
        if (abstractChat != null) {
            if (abstractChat instanceof RegularChat) {
                if (!MessageManager.getInstance().isVisibleChat(abstractChat)) {
                    RegularChat regularChat = (RegularChat) abstractChat;
                    regularChat.unreadMessages = regularChat.unreadMessages + 1;
                }
            }
        }


        // An item inserted at the head is pulled to 10 ms before the current first item if it is
        // later. Example: a head delay of 5000 ms and a new delay of 8000 ms set the sent time to
        // 4990. The local values are then reloaded from the item, so the stored row gets the
        // adjusted times.
        if (toHead) {

            if (messages.size() > 0) {
                if (messages.get(0).getDelayTimestamp() != null && messageItem.getDelayTimestamp() != null) {
                    if (messages.get(0).getDelayTimestamp().getTime() < messageItem.getDelayTimestamp().getTime()) {
                        messageItem.setSentTimeStamp(new Date(messages.get(0).getDelayTimestamp().getTime()-10));
                        timestamp = messageItem.getTimestamp();
                        sentTime = timestamp;
                    }
                }

                if (messages.get(0).getTimestamp() != null && messageItem.getTimestamp() != null) {
                    if (messages.get(0).getTimestamp().getTime() < messageItem.getTimestamp().getTime()) {
                        messageItem.setSentTimeStamp(new Date(messages.get(0).getTimestamp().getTime()-10));
                        timestamp = messageItem.getTimestamp();
                        sentTime = timestamp;
                    }
                }
                messages.add(0, messageItem);
            } else {
                messages.add(messageItem);
            }
        } else {
            messages.add(messageItem);
        }

        // Only unsent items are queued. Sending happens later through sendQueue.
        if (sendImmediately) {
            updateSendQuery(messageItem);
        }
        if (isReceiptNotificationNeed) {
            messageItem.markAsDelivered();
        }
        sort();

        // onlyUpdate is false, so the background task may also start a photo download.
        requestToWriteMessage(messageItem, resource, text, action, sentTime, timestamp, incoming, initRead, writeable, packetId, saveMessage, false);

        final long now = new Date().getTime();
        // In a room, a ticker is suppressed while isFavoritesSetTimeStamp is within 30000 ms of
        // now. Once older, it is reset to 0, and any value that old never suppresses again.
        if (this instanceof RoomChat) {
            if (now - ((RoomChat) this).isFavoritesSetTimeStamp > 30000) {
                ((RoomChat) this).isFavoritesSetTimeStamp = 0;
            } else {
                showTicker = false;
            }
        }

        if (showTicker) {
            // A recent zero-payload push suppresses the ticker. The first message records its
            // arrival time. Later messages within 1000 ms of the previous one extend the window,
            // and a longer gap clears the push state.
            if (messageItem.getChat().isZeroPushNotificationWasReceived) {
                if (messageItem.getChat().timestamp == 0) {
                    messageItem.getChat().timestamp = new Date().getTime();
                } else {
                    final long arrivalTime = new Date().getTime();
                    if (arrivalTime - messageItem.getChat().timestamp > 1000) {
                        messageItem.getChat().timestamp = 0;
                        messageItem.getChat().isZeroPushNotificationWasReceived = false;
                    } else {
                        messageItem.getChat().timestamp = arrivalTime;
                    }
                }
            } else {
                // A ticker still needs the push notification setting enabled.
                if (SettingsManager.isPushNotificationEnabled()) {
                    NotificationManager.getInstance().onMessageNotification(messageItem, notify, false);
                }
            }
        }

        MessageManager.getInstance().onChatChanged(account, user, incoming);

        return messageItem;
    }

    /**
     * Runs in the background with values captured at call time. A row is inserted only when saving
     * is allowed, a packet id exists and the item has no id yet. Outgoing items without a packet
     * id are therefore written later from sendQueue.
     */
    private void requestToWriteMessage(final MessageItem messageItem, final String resource, final String text,
            final ChatAction action, final Date sentTime, final Date timestamp,
            final boolean incoming, final boolean initRead, final boolean writeable,
            final String packetId, final boolean saveMessage, final boolean onlyUpdate) {

        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                if (saveMessage && packetId != null && messageItem.getId() == null) {
                    final long id = MessageTable.getInstance().add(account, user,
                            null, resource, text, messageItem.getPhotoUrl(), messageItem.getPhotoPath(),
                            messageItem.getGeoPoint(), action, sentTime, timestamp,
                            incoming, initRead, writeable, false, packetId);
                    messageItem.setId(id);
                }
                if (!onlyUpdate) {
                    boolean isAllowedDownload = false;
                    // Downloads only a photo that has a URL but no local file. This happens always
                    // or only on Wi-Fi, depending on the setting.
                    if (messageItem.getPhotoUrl() != null && messageItem.getPhotoPath() == null) {
                        if (SettingsManager.chatsDownloadPhotos().equals(SettingsManager.ChatsDownloadPhotos.always)) {
                            isAllowedDownload = true;
                        } else if (SettingsManager.chatsDownloadPhotos().equals(SettingsManager.ChatsDownloadPhotos.WiFI)) {
                            isAllowedDownload = DownloadChatImage.isWiFIConnected(Application.getInstance());
                        }
                    }
                    if (isAllowedDownload) {
                        // The in-progress flag is set before the download is queued, and listeners
                        // are told the chat changed so they can show it.
                        messageItem.isDnldInProgress = true;
                        final DownloadChatImage downloadChatImage = new DownloadChatImage(messageItem);
                        Application.getInstance().runImageLoadingInBackground(new Runnable() {
                            @Override
                            public void run() {
                                downloadChatImage.run();
                            }
                        });
                        MessageManager.getInstance().onChatChanged(messageItem.getChat().getAccount(), messageItem.getChat().getUser(), true);
                    }
                }
            }
        });
    }

    private void updateSendQuery(MessageItem messageItem) {
        if (!messageItem.isSent()) {
            sendQuery.add(messageItem);
        }
    }

    public MessageItem getLastMessage() {
        return lastMessage;
    }

    /**
     * Scans from the end for the latest item without an action. If every item is an action, the
     * last* fields keep their previous values.
     */
    private void sort() {
        Collections.sort(messages);
        for (int i = messages.size() - 1; i >= 0; i--) {
            final MessageItem message = messages.get(i);
            if (message.getAction() == null) {
                lastText = message.getText();
                lastTime = message.getTimestamp();
                lastMessage = message;
                Application.logError(TAG, "last Message IS: " + lastMessage.getText());
                break;
            }
        }
    }

    /**
     * The item leaves memory and the queue at once. Its row is deleted in the background.
     */
    void removeMessage(MessageItem messageItem) {
        messages.remove(messageItem);
        sendQuery.remove(messageItem);
        final ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
        messageItems.add(messageItem);
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                MessageTable.getInstance().removeMessages(MessageManager.getMessageIds(messageItems, true));
            }
        });
    }

    void removeAllMessages() {
        // Copied before clearing so the background task still knows which rows to delete. That
        // task also deletes the rows behind historyIds.
        final ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>(messages);
        lastText = "";
        lastMessage = null;
        messages.clear();
        sendQuery.clear();
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                MessageTable.getInstance().removeMessages(MessageManager.getMessageIds(messageItems, true));
                MessageTable.getInstance().removeMessages(historyIds);
                historyIds.clear();
            }
        });
    }

    /**
     * Matches when the bare address equals this chat's user. onPacket passes the packet's sender
     * as the second argument.
     */
    boolean accept(String bareAddress, String user) {
        return this.user.equals(bareAddress);
    }

    /**
     * With no location item, every sent item gets delay information and a fresh sent time.
     */
    public void sendMessages() {
        sendQueue(null);
    }

    protected boolean onPacket(String bareAddress, Packet packet) {
        return accept(bareAddress, packet.getFrom());
    }

    public abstract String getTo();

    public abstract Message.Type getType();

    protected boolean canSendMessage() {
        return !sendQuery.isEmpty();
    }

    protected String getLastText() {
        return lastText;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public Message createMessagePacket(String text) {
        Message message = new Message();
        message.setTo(getTo());
        message.setType(getType());
        message.setBody(text);
        message.setThread(threadId);
        return message;
    }

    /**
     * Returning null makes sendQueue mark an item without a photo URL as an error.
     */
    protected String prepareText(String text) {
        return text;
    }

    protected void onComplete() {
    }

    protected void onDisconnect() {
    }

    /**
     * Builds one packet per queued item, in queue order. A NetworkException stops the loop before
     * the failing item is marked sent, so it and all later items stay queued. Items that were
     * processed are removed after the loop, since the queue cannot change while it is being
     * iterated. locationItem keeps its original timestamp and gets no delay information.
     */
    protected void sendQueue(final MessageItem locationItem) {
        if (!canSendMessage()) {
            return;
        }

        final ArrayList<MessageItem> sentMessages = new ArrayList<MessageItem>();
        final ArrayList<MessageItem> removeMessages = new ArrayList<MessageItem>();

        for (final MessageItem messageItem : sendQuery) {
            String text = prepareText(messageItem.getText());

            if (text != null || messageItem.getPhotoUrl() != null) {
                final Message message = createMessagePacket(text);
                message.setPhotoUrl(messageItem.getPhotoUrl());
                message.setPhotoPath(messageItem.getPhotoPath());
                message.setGeoPoint(messageItem.getGeoPoint());
                // An existing packet id is reused. Otherwise the item adopts the id of the new
                // packet, which makes it eligible for the row insert below.
                if (messageItem.getPacketID() != null && !messageItem.getPacketID().isEmpty()) {
                    message.setPacketID(messageItem.getPacketID());
                } else {
                    messageItem.setPacketID(message.getPacketID());
                }


                // Items still without a row are written now that they have a packet id, if the account
                // and the contact keep messages (as in newMessage).
                if (messageItem.getPacketID() != null && messageItem.getId() == null) {
                    // onlyUpdate is true, so this only inserts the row and never starts a photo
                    // download.
                    requestToWriteMessage(messageItem, messageItem.getResource(), messageItem.getText(),
                            messageItem.getAction(), messageItem.getTimestamp(), messageItem.getDelayTimestamp(),
                            messageItem.isIncoming(), messageItem.isRead(), messageItem.isSent(),
                            message.getPacketID(), AccountManager.getInstance().getArchiveMode(account) != ArchiveMode.dontStore
                                    && ChatManager.getInstance().isSaveMessages(account, user), true);
                }


                // Both managers may modify the packet, so they run before it is sent.
                ChatStateManager.getInstance().updateOutgoingMessage(this, message);
                ReceiptManager.getInstance().updateOutgoingMessage(this, message, messageItem);

                if (messageItem != locationItem) {
                    message.addExtension(new DelayInformation(messageItem.getTimestamp()));
                }

                try {
                    ConnectionManager.getInstance().sendPacket(account, message);
                } catch (final NetworkException ignored) {
                    break;
                }
            } else {
                // Error items continue through the steps below, so they are also marked sent and
                // leave the queue.
                messageItem.markAsError();
                Application.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (messageItem.getId() != null) {
                            MessageTable.getInstance().markAsError(messageItem.getId());
                        }
                    }
                });
            }
            if(MessageArchiveManager.getInstance().getSaveMode(account, user, threadId) == SaveMode.fls) {
                messageItem.setTag(NO_RECORD_TAG);
            }

            // Collections.sort is called directly rather than sort(), so lastText, lastTime and
            // lastMessage are not refreshed here.
            if (messageItem != locationItem) {
                messageItem.setSentTimeStamp(new Date());
                Collections.sort(messages);
            }
            messageItem.markAsSent();

            // If the account's archive mode saves locally, the row is marked sent. Otherwise it is
            // deleted.
            if (AccountManager.getInstance().getArchiveMode(messageItem.getChat().getAccount()).saveLocally()) {
                sentMessages.add(messageItem);
            } else {
                removeMessages.add(messageItem);
            }

        }

        sendQuery.removeAll(sentMessages);
        sendQuery.removeAll(removeMessages);

        MessageManager.getInstance().onChatChanged(account, user, false);
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final Collection<Long> sentIds = MessageManager.getMessageIds(sentMessages, false);
                final Collection<Long> removeIds = MessageManager.getMessageIds(removeMessages, true);
                MessageTable.getInstance().markAsSent(sentIds);
                MessageTable.getInstance().removeMessages(removeIds);
            }
        });
    }

    public String getThreadId() {
        return threadId;
    }

    /**
     * A null thread id is ignored, and the current one is kept.
     */
    protected void updateThreadId(String threadId) {
        if (threadId != null) {
            this.threadId = threadId;
        }
    }

    /**
     * Table updates run on the calling thread, not in a background task. unreadMessages is left
     * unchanged.
     */
    public void readAllMessages() {
        for (MessageItem messageItem : messages) {
            if (!messageItem.isRead()) {
                messageItem.markAsRead();
                if (messageItem.getId() != null) {
                    MessageTable.getInstance().markAsRead(messageItem.getId());
                }
            }
        }
    }

    /**
     * Starts from the notification count plus 100 and subtracts one per incoming item in memory,
     * stopping at 0. Example: 3 notifications give 103; with 40 incoming items the result is 63,
     * and with 103 or more it is 0.
     */
    public int getRequiredMessageCount() {
        int result = NotificationManager.getInstance().getNotificationMessageCount(account, user) + PRELOADED_MESSAGES;
        for (MessageItem messageItem : messages) {
            if (messageItem.isIncoming() && --result <= 0) {
                return 0;
            }
        }
        return result;
    }
}
