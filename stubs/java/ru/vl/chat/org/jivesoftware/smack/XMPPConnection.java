// Stands in for Smack's XMPPConnection (project copy; hands on to Smack 3.2.1).
package ru.vl.chat.org.jivesoftware.smack;

public class XMPPConnection extends org.jivesoftware.smack.XMPPConnection {

    public XMPPConnection(ConnectionConfiguration config) {
        super(config);
    }

    @Override
    public ConnectionConfiguration getConfiguration() {
        return (ConnectionConfiguration) super.getConfiguration();
    }

    @Override
    public synchronized void login(String username, String password, String resource)
            throws org.jivesoftware.smack.XMPPException {
        getConfiguration().username = username;
        super.login(username, password, resource);
    }
}
