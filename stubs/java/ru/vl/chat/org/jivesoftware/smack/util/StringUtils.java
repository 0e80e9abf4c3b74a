// Stands in for Smack's StringUtils (project copy; hands on to Smack 3.2.1).
package ru.vl.chat.org.jivesoftware.smack.util;

public class StringUtils {

    public static String escapeNode(String node) {
        return org.jivesoftware.smack.util.StringUtils.escapeNode(node);
    }

    public static String randomString(int length) {
        return org.jivesoftware.smack.util.StringUtils.randomString(length);
    }

    public static String parseServer(String XMPPAddress) {
        return org.jivesoftware.smack.util.StringUtils.parseServer(XMPPAddress);
    }

    public static String parseName(String XMPPAddress) {
        return org.jivesoftware.smack.util.StringUtils.parseName(XMPPAddress);
    }

    public static String parseResource(String XMPPAddress) {
        return org.jivesoftware.smack.util.StringUtils.parseResource(XMPPAddress);
    }

    public static String parseBareAddress(String XMPPAddress) {
        return org.jivesoftware.smack.util.StringUtils.parseBareAddress(XMPPAddress);
    }
}
