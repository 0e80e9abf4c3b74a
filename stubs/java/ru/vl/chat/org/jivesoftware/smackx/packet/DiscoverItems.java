// Stands in for Smack's DiscoverItems (project copy whose items carry the VL room attributes).
package ru.vl.chat.org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.vl.chat.org.jivesoftware.smack.XMPPException;
import ru.vl.chat.org.jivesoftware.smack.packet.IQ;

public class DiscoverItems extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/disco#items";

    private final List<Item> items = new ArrayList<Item>();
    private String node;

    public void addItem(Item item) {
        items.add(item);
    }

    public Iterator<Item> getItems() {
        return items.iterator();
    }

    public void setNode(String node) {
        this.node = node;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\"");
        attribute(buf, "node", node);
        buf.append(">");
        for (Item item : items) {
            buf.append(item.toXML());
        }
        return buf.append(getExtensionsXML()).append("</query>").toString();
    }

    private static void attribute(StringBuilder buf, String name, Object value) {
        if (value != null) {
            buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value.toString())).append('"');
        }
    }

    /**
     * Asks entityID for its items (Smack's ServiceDiscoveryManager no longer gets its own type once
     * DiscoverItemsProvider is registered).
     */
    public static DiscoverItems discover(Connection connection, String entityID) throws XMPPException {
        DiscoverItems request = new DiscoverItems();
        request.setType(Type.GET);
        request.setTo(entityID);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        org.jivesoftware.smack.packet.IQ result = (org.jivesoftware.smack.packet.IQ) collector
                .nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (result == null) {
            throw new XMPPException("No response from the server.");
        }
        if (result.getType() == Type.ERROR) {
            throw new XMPPException(String.valueOf(result.getError()));
        }
        return (DiscoverItems) result;
    }

    public static class Item {
        private final String entityID;
        private String name, node, action, authorId, addressLine;
        private double lat, lon;
        private int roomType, usersCount;
        private long timestamp;

        public Item(String entityID) {
            this.entityID = entityID;
        }

        public String getEntityID() {
            return entityID;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNode(String node) {
            this.node = node;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getAuthorId() {
            return authorId;
        }

        public void setAuthorId(String authorId) {
            this.authorId = authorId;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public int getRoomType() {
            return roomType;
        }

        public void setRoomType(int roomType) {
            this.roomType = roomType;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setUsersCount(int usersCount) {
            this.usersCount = usersCount;
        }

        public String getAddressLine() {
            return addressLine;
        }

        public void setAddressLine(String addressLine) {
            this.addressLine = addressLine;
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<item");
            attribute(buf, "jid", entityID);
            attribute(buf, "name", name);
            attribute(buf, "node", node);
            attribute(buf, "action", action);
            attribute(buf, "authorid", authorId);
            attribute(buf, "lat", lat);
            attribute(buf, "lon", lon);
            attribute(buf, "room_type", roomType);
            attribute(buf, "timestamp", timestamp);
            attribute(buf, "users_count", usersCount);
            attribute(buf, "addressline", addressLine);
            return buf.append("/>").toString();
        }
    }
}
