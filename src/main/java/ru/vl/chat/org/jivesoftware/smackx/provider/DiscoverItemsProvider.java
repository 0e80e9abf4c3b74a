/*
 * Parses a discovery items query result into a DiscoverItems object. The parser must already sit
 * on the query start tag, because the query's node attribute is read before the first advance.
 * Each item start tag loads its attributes into the local variables below. Each item end tag turns
 * those values into one Item, and the query end tag stops the loop. Beyond jid, name, node and
 * action, items carry author id, coordinates, room type, timestamp, user count and address line.
 */
package ru.vl.chat.org.jivesoftware.smackx.provider;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import ru.vl.chat.org.jivesoftware.smack.packet.IQ;
import ru.vl.chat.org.jivesoftware.smack.provider.IQProvider;
import ru.vl.chat.org.jivesoftware.smackx.packet.DiscoverItems;

public class DiscoverItemsProvider implements IQProvider {

    public DiscoverItemsProvider() {
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        DiscoverItems discoverItems = new DiscoverItems();
        boolean done = false;

        // These hold the current item's values until its end tag. The numbers and the address line
        // are reset at each item's start tag.
        String jid = "", name = "", action = "", node = "";
        String authorId = "";
        String addressLine = "";
        Double lat = 0.0, lon = 0.0;
        int roomType = 0;
        long timestamp = 0;
        int users_count = 0;
        discoverItems.setNode(parser.getAttributeValue("", "node"));
        // Any event other than an item start or end tag or the query end tag is skipped.
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                // These four are stored as returned, so an attribute that is missing becomes null
                // on the Item.
                jid = parser.getAttributeValue("", "jid");
                name = parser.getAttributeValue("", "name");
                node = parser.getAttributeValue("", "node");
                action = parser.getAttributeValue("", "action");
                lat = lon = 0.0;
                roomType = users_count = 0;
                timestamp = 0;
                addressLine = "";
                // A number that fails to parse is logged. The item is still added at its end tag,
                // and unparsed fields stay zero or empty.
                try {
                    // authorid gets no default, so a missing attribute leaves it null for this
                    // item.
                    authorId = parser.getAttributeValue("", "authorid");
                    String lat_d = parser.getAttributeValue("", "lat");
                    // A missing or empty numeric attribute counts as zero. Parsing stops at the
                    // first bad value: with lat="abc", lon, room type, timestamp, user count and
                    // address line all keep their reset values.
                    if (lat_d == null || lat_d.equals("")) {
                        lat_d = "0.0";
                    }
                    lat = Double.valueOf(lat_d);
                    String lon_d = parser.getAttributeValue("", "lon");
                    if (lon_d == null || lon_d.equals("")) {
                        lon_d = "0.0";
                    }
                    lon = Double.valueOf(lon_d);
                    String room_type = parser.getAttributeValue("", "room_type");
                    if (room_type == null || room_type.equals("")) {
                        room_type = "0";
                    }
                    roomType = Integer.valueOf(room_type);
                    String tmp_timestamp = parser.getAttributeValue("", "timestamp");
                    if(tmp_timestamp == null) timestamp = 0;
                    else{
                        // pad to millisecond precision
                        if(tmp_timestamp.length() < 13){
                            // Zeros are added on the right until there are 13 digits, so a value
                            // in seconds such as "1500000000" becomes "1500000000000". An empty
                            // attribute becomes thirteen zeros and parses as 0. A value of 13 or
                            // more digits is left unchanged.
                            while(tmp_timestamp.length() < 13){
                                tmp_timestamp += "0";
                            }
                        }
                        if(tmp_timestamp == null || tmp_timestamp.equals("")){
                            tmp_timestamp = "0";
                        }
                        timestamp = Long.valueOf(tmp_timestamp);
                    }
                    String users_count_d = parser.getAttributeValue("", "users_count");
                    if (users_count_d == null || users_count_d.equals("")) {
                        users_count_d = "0";
                    }
                    users_count = Integer.valueOf(users_count_d);

                    addressLine = parser.getAttributeValue("", "addressline");
                    if (addressLine == null) {
                        addressLine = "";
                    }
                } catch (Exception e){
                    Log.e("parsing",e.getMessage());
                }
            } else if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                // The Item takes whatever values the most recent item start tag stored in the
                // locals.
                DiscoverItems.Item item = new DiscoverItems.Item(jid);
                item.setName(name);
                item.setNode(node);
                item.setAction(action);
                item.setAuthorId(authorId);
                item.setLat(lat);
                item.setLon(lon);
                item.setRoomType(roomType);
                item.setTimestamp(timestamp);
                item.setUsersCount(users_count);
                item.setAddressLine(addressLine);
                discoverItems.addItem(item);
            } else if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
                // Only the query end tag ends the loop, and the parser is left positioned on that
                // tag.
                done = true;
            }
        }

        return discoverItems;
    }
}
