/*
 * Contract for turning the parser's current XML into a PrivateData object; it may throw on
 * failure.
 */
package ru.vl.chat.org.jivesoftware.smackx.provider;

import org.xmlpull.v1.XmlPullParser;

import ru.vl.chat.org.jivesoftware.smackx.packet.PrivateData;

public interface PrivateDataProvider {

    public PrivateData parsePrivateData(XmlPullParser parser) throws Exception;

}
