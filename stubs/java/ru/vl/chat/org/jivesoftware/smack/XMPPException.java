// Stands in for Smack's XMPPException (project copy; hands on to Smack 3.2.1).
package ru.vl.chat.org.jivesoftware.smack;

public class XMPPException extends org.jivesoftware.smack.XMPPException {

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(org.jivesoftware.smack.XMPPException e) {
        super(e.getMessage(), e.getXMPPError(), e);
    }
}
