/*
 * Treats a multi-user room as a chat whose user is the room's bare address. Messages go out as
 * groupchat to that address and wait in the queue until the room's state is available. Incoming
 * room messages first pass the shared filter in super.onPacket and then become message items, with
 * join history told apart by its delay stamp. The saved settings are package fields:
 * RoomTable.createRoomChat fills them and the room manager changes them, while state follows the
 * join lifecycle.
 */
package ru.vl.chat.com.xabber.android.data.extension.muc;

import android.text.TextUtils;

import org.jivesoftware.smackx.muc.MultiUserChat;

import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageItem;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.org.jivesoftware.smack.packet.Message;
import ru.vl.chat.org.jivesoftware.smack.packet.Packet;
import ru.vl.chat.org.jivesoftware.smack.util.StringUtils;

/**
 * Chat of a room (user is the room's address), with the room's place and settings.
 */
public class RoomChat extends AbstractChat {

    /**
     * Time in ms when the room was marked as a favorite; tickers wait 30 s after it.
     */
    public long isFavoritesSetTimeStamp = 0;
    public boolean isSystemNameUsedAsRoomName = false;

    /**
     * Compared with each sender's resource in onPacket to drop the user's own echo. While it is
     * empty, messages from the room's bare address (resource "") are dropped too.
     */
    String nickname = "";
    String password = "";
    private String publicName = "";
    private GeoPoint geoPoint;
    private int radius;
    boolean favorites;
    private String addressLine = "";
    int roomType;
    long timestamp;
    String authorJid = "";
    /**
     * Join requested by the user; such rooms are joined again after each connect.
     */
    boolean joined;
    /**
     * Starts unavailable; MessageManager.setVisibleChat joins a room it finds in this state.
     */
    RoomState state = RoomState.unavailable;
    MultiUserChat multiUserChat;

    RoomChat(String account, String user) {
        super(account, user);
    }

    public RoomState getState() {
        return state;
    }

    public String getPublicNameForSave() {
        return publicName;
    }

    public String getPublicNameForDisplay() {
        return TextUtils.isEmpty(publicName) ? StringUtils.parseName(user) : publicName;
    }

    public String getPublicNameForDisplayInClist() {
        return getPublicNameForDisplay();
    }

    public void setPublicName(String publicName) {
        // Null becomes empty, so the getters never return null and the display fallback still
        // applies.
        this.publicName = publicName == null ? "" : publicName;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public void setAdressLine(String addressLine) {
        this.addressLine = addressLine == null ? "" : addressLine;
    }

    public int getRaduis() {
        return radius;
    }

    public void setRaduis(int radius) {
        this.radius = radius;
    }

    public boolean getFavorites() {
        return favorites;
    }

    public int getRoomType() {
        return roomType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAuthorJid() {
        return authorJid;
    }

    @Override
    protected MessageItem newMessage(String resource, String text, String photoUrl, GeoPoint geoPoint, boolean notify) {
        // Uses the same fixed flags that onPacket uses for a live message, but with no delay stamp
        // and no packet ID; notify is passed through as given.
        return newMessage(this, resource, text, photoUrl, null, geoPoint, null, null, true, notify,
                false, false, true, false, null, false, false);
    }

    @Override
    public String getTo() {
        return user;
    }

    @Override
    public Message.Type getType() {
        return Message.Type.groupchat;
    }

    /**
     * Queued messages go out only while the room is joined.
     */
    @Override
    protected boolean canSendMessage() {
        // Only available counts; occupation, creating, joining and waiting all keep the queue
        // waiting.
        return state == RoomState.available && super.canSendMessage();
    }

    /**
     * Takes the room's messages except the user's own, which are already in the chat. The join
     * history (stamped by the room, XEP-0203) is not notified.
     */
    @Override
    protected boolean onPacket(String bareAddress, Packet packet) {
        if (!super.onPacket(bareAddress, packet)) {
            return false;
        }
        Message message = (Message) packet;
        String resource = StringUtils.parseResource(message.getFrom());
        if (message.getType() != Message.Type.groupchat || nickname.equals(resource)
                || (message.getBody() == null && message.getPhotoUrl() == null)) {
            // Skipped packets still return true; false comes back only when super.onPacket rejects
            // the packet.
            return true;
        }
        // Only the urn:xmpp:delay extension marks history here, while the stamp itself comes from
        // getDelay, which also reads jabber:x:delay.
        boolean history = packet.getExtension("delay", "urn:xmpp:delay") != null;
        // A photo-only message gets empty text rather than null.
        newMessage(this, resource, message.getBody() == null ? "" : message.getBody(), message.getPhotoUrl(), null,
                message.getGeoPoint(), null, MessageManager.getDelay(packet), true, !history, false, history, true,
                false, message.getPacketID(), false, false);
        return true;
    }
}
