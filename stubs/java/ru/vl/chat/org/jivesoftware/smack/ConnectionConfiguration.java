// Stands in for Smack's ConnectionConfiguration (project copy; hands on to Smack 3.2.1).
package ru.vl.chat.org.jivesoftware.smack;

public class ConnectionConfiguration extends org.jivesoftware.smack.ConnectionConfiguration {

    public String username;

    public ConnectionConfiguration(String host, int port, String serviceName) {
        super(host, port, serviceName);
    }
}
