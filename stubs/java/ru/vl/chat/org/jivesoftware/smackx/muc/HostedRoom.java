// Stands in for Smack's HostedRoom (project copy exposing the VL room attributes).
package ru.vl.chat.org.jivesoftware.smackx.muc;

import ru.vl.chat.org.jivesoftware.smackx.packet.DiscoverItems;

public class HostedRoom {

    private final DiscoverItems.Item item;

    public HostedRoom(DiscoverItems.Item item) {
        this.item = item;
    }

    public String getJid() {
        return item.getEntityID();
    }

    public String getName() {
        return item.getName();
    }

    public double getLat() {
        return item.getLat();
    }

    public double getLon() {
        return item.getLon();
    }

    public String getAddressLine() {
        return item.getAddressLine();
    }

    public int getRoomType() {
        return item.getRoomType();
    }

    public long getTimestamp() {
        return item.getTimestamp();
    }

    public String getAuthorId() {
        return item.getAuthorId();
    }
}
