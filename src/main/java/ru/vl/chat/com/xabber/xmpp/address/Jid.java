/*
 * Strips the resource from an XMPP address while letting null pass through.
 */
package ru.vl.chat.com.xabber.xmpp.address;

import ru.vl.chat.org.jivesoftware.smack.util.StringUtils;

public class Jid {

    /**
     * user@host without the resource; null stays null.
     */
    public static String getBareAddress(String user) {
        return user == null ? null : StringUtils.parseBareAddress(user);
    }
}
