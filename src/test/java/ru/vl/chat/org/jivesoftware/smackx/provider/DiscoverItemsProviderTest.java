/*
 * Runs a canned disco#items result through Smack's IQ parsing and checks, through HostedRoom, that
 * the project's extra item attributes come out right. The first item carries position, room type,
 * time, author and address. The second carries only a jid and must come out with default values.
 */
package ru.vl.chat.org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Iterator;

import ru.vl.chat.org.jivesoftware.smackx.muc.HostedRoom;
import ru.vl.chat.org.jivesoftware.smackx.packet.DiscoverItems;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DiscoverItemsProviderTest {

    @Test
    public void smackReadsRoomsWithAndWithoutVlAttributes() throws Exception {
        XmlPullParser parser = new MXParser();
        // With namespace processing on, the query element reports the disco#items namespace, which
        // provider lookup depends on; with it off, the namespace would come back empty.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<iq type='result' id='d1' from='conference.messenger.example'>"
                + "<query xmlns='http://jabber.org/protocol/disco#items'>"
                + "<item jid='road@conference.messenger.example' name='Road' lat='43.1' lon='131.9' room_type='2'"
                + " timestamp='1400000000' users_count='3' authorid='ivan@messenger.example' addressline='Svetlanskaya 1'/>"
                + "<item jid='plain@conference.messenger.example'/></query></iq>"));
        // Moves from the start of the document onto the iq start tag, where parseIQ expects to
        // begin reading the iq attributes.
        parser.next();
        // Parsed by whatever Smack's ProviderManager holds for disco#items: the app registered the project's provider.
        Iterator<DiscoverItems.Item> items = ((DiscoverItems) PacketParserUtils.parseIQ(parser, null)).getItems();

        HostedRoom road = new HostedRoom(items.next());
        assertEquals("road@conference.messenger.example", road.getJid());
        assertEquals("Road", road.getName());
        assertEquals(43.1, road.getLat(), 1e-9);
        assertEquals(131.9, road.getLon(), 1e-9);
        assertEquals(2, road.getRoomType());
        // The timestamp attribute is given in seconds and read back in milliseconds: 1400000000
        // becomes 1400000000000.
        assertEquals(1400000000000L, road.getTimestamp());
        assertEquals("ivan@messenger.example", road.getAuthorId());
        assertEquals("Svetlanskaya 1", road.getAddressLine());

        HostedRoom plain = new HostedRoom(items.next());
        assertEquals("plain@conference.messenger.example", plain.getJid());
        // Missing attributes give null for the name and zero for coordinates, room type and time,
        // but an empty string rather than null for the address line.
        assertNull(plain.getName());
        assertEquals(0.0, plain.getLat(), 0);
        assertEquals(0.0, plain.getLon(), 0);
        assertEquals(0, plain.getRoomType());
        assertEquals(0, plain.getTimestamp());
        assertEquals("", plain.getAddressLine());
        // Exactly two rooms come out, one per item element, in document order.
        assertFalse(items.hasNext());
    }
}
