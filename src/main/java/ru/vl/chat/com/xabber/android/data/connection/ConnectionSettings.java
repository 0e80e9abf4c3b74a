/*
 * Immutable login values of an account. ConnectionThread.login reads them for the server name,
 * user name, password and resource.
 */
package ru.vl.chat.com.xabber.android.data.connection;

/**
 * Login data of an account. Host and server name are both the account's domain; where the client
 * dials is a setting (SettingsManager.connectionHost()).
 */
public class ConnectionSettings {

    private final String userName;
    private final String serverName;
    private final String password;
    private final String resource;

    public ConnectionSettings(String userName, String serverName, String password, String resource) {
        this.userName = userName;
        this.serverName = serverName;
        this.password = password;
        this.resource = resource;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns the server name, the same value as getServerName. ConnectionThread dials it only
     * when the connection host setting is empty.
     */
    public String getHost() {
        return serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getPassword() {
        return password;
    }

    public String getResource() {
        return resource;
    }
}
