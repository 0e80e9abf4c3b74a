/*
 * Holds one chat message: the sender resource, text, an optional photo address and local path, a
 * location, timestamps and delivery flags. Most content is fixed at construction. The photo
 * address and path, packet ID, row id, tag and send time can change as the message is uploaded,
 * stored and sent. The status flags move only one way, through the markAs methods; only error is
 * cleared, by MessageManager.resendMessage writing the field directly.
 */
package ru.vl.chat.com.xabber.android.data.message;

import android.text.SpannableString;

import java.util.Date;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

/**
 * One message of a chat. Ordered by its time.
 */
public class MessageItem implements Comparable<MessageItem> {

    public boolean isDnldInProgress = false;

    private final AbstractChat chat;
    /**
     * Null until setId; MessageManager.getMessageIds skips items whose id is null.
     */
    private Long id;
    private String tag;
    private final String resource;
    private final String text;
    private String photoUrl;
    private String photoPath;
    private final GeoPoint geoPoint;
    private final ChatAction action;
    /**
     * Can change through setSentTimeStamp, unlike delayTimestamp, which is fixed at construction.
     */
    private Date timestamp;
    private final Date delayTimestamp;
    private final boolean incoming;
    private boolean read;
    private boolean sent;
    /**
     * Package-visible so MessageManager.resendMessage can reset it before a retry.
     */
    boolean error;
    private boolean delivered;
    private final boolean offline;
    private String packetID;

    public MessageItem(AbstractChat chat, String tag, String resource, String text, String photoUrl,
            String photoPath, GeoPoint geoPoint, ChatAction action, Date timestamp, Date delayTimestamp,
            boolean incoming, boolean read, boolean sent, boolean error, boolean delivered,
            boolean unencrypted, boolean offline, String packetID, boolean isDeletedFromServer) {
        this.chat = chat;
        this.tag = tag;
        this.resource = resource;
        this.text = text;
        this.photoUrl = photoUrl;
        this.photoPath = photoPath;
        this.geoPoint = geoPoint;
        this.action = action;
        this.timestamp = timestamp;
        this.delayTimestamp = delayTimestamp;
        this.incoming = incoming;
        this.read = read;
        this.sent = sent;
        this.error = error;
        this.delivered = delivered;
        this.offline = offline;
        this.packetID = packetID;
        this.id = null;
    }

    public AbstractChat getChat() {
        return chat;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getResource() {
        return resource;
    }

    public String getText() {
        return text;
    }

    /**
     * Builds a new SpannableString from the text on every call.
     */
    public CharSequence getSpannable() {
        return new SpannableString(text);
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public ChatAction getAction() {
        return action;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Date getDelayTimestamp() {
        return delayTimestamp;
    }

    /**
     * Changes the value compareTo orders by, so an item already held in a sorted collection must
     * be taken out and put back to keep the order.
     */
    public void setSentTimeStamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSent() {
        return sent;
    }

    public boolean isError() {
        return error;
    }

    public boolean isOffline() {
        return offline;
    }

    public void markAsRead() {
        read = true;
    }

    public void markAsSent() {
        sent = true;
    }

    public void markAsError() {
        error = true;
    }

    public void markAsDelivered() {
        delivered = true;
    }

    @Override
    public int compareTo(MessageItem another) {
        // Orders by timestamp only: two different items with the same time compare as 0, and a
        // null timestamp on either side throws NullPointerException.
        return timestamp.compareTo(another.timestamp);
    }
}
