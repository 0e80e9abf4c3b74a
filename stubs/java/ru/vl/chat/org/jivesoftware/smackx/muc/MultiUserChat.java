// Stands in for Smack's MultiUserChat (project copy: only the room list, read through the project's DiscoverItems).
package ru.vl.chat.org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.vl.chat.org.jivesoftware.smack.XMPPConnection;
import ru.vl.chat.org.jivesoftware.smack.XMPPException;
import ru.vl.chat.org.jivesoftware.smackx.packet.DiscoverItems;

public class MultiUserChat {

    public static Collection<HostedRoom> getHostedRooms(XMPPConnection connection, String serviceName)
            throws XMPPException {
        List<HostedRoom> rooms = new ArrayList<HostedRoom>();
        for (Iterator<DiscoverItems.Item> it = DiscoverItems.discover(connection, serviceName).getItems(); it.hasNext(); ) {
            rooms.add(new HostedRoom(it.next()));
        }
        return rooms;
    }
}
