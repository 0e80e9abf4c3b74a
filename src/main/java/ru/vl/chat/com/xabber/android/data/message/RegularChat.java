/*
 * Implements a one-to-one chat. Outgoing messages go to the chat's user with type chat. Incoming
 * messages that the base class accepts are stored unless they are errors or have neither body nor
 * photo, and the packet's thread id and delay go with the stored message.
 */
package ru.vl.chat.com.xabber.android.data.message;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.org.jivesoftware.smack.packet.Message;
import ru.vl.chat.org.jivesoftware.smack.packet.Packet;
import ru.vl.chat.org.jivesoftware.smack.util.StringUtils;

/**
 * Chat with one contact.
 */
public class RegularChat extends AbstractChat {

    public RegularChat(String account, String user) {
        super(account, user);
    }

    @Override
    protected MessageItem newMessage(String resource, String text, String photoUrl, GeoPoint geoPoint, boolean notify) {
        return newMessage(this, resource, text, photoUrl, null, geoPoint, null, null, true, notify,
                false, false, true, false, null, false, false);
    }

    @Override
    public String getTo() {
        return user;
    }

    @Override
    public Message.Type getType() {
        return Message.Type.chat;
    }

    @Override
    protected boolean onPacket(String bareAddress, Packet packet) {
        if (!super.onPacket(bareAddress, packet)) {
            return false;
        }
        Message message = (Message) packet;
        // Error messages, and messages with no body and no photo, are consumed here by returning
        // true, but nothing is stored.
        if (message.getType() == Message.Type.error || (message.getBody() == null && message.getPhotoUrl() == null)) {
            return true;
        }
        updateThreadId(message.getThread());
        java.util.Date delay = MessageManager.getDelay(packet);
        // A photo-only message is stored with empty text, and the sender's resource is taken from
        // the full from address. The delay from MessageManager is null for live messages, and
        // whether it is present is also passed as a flag.
        newMessage(this, StringUtils.parseResource(message.getFrom()),
                message.getBody() == null ? "" : message.getBody(), message.getPhotoUrl(),
                null, message.getGeoPoint(), null, delay, true, true, false, delay != null, true, false,
                message.getPacketID(), false, false);
        return true;
    }
}
