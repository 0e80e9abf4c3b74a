/*
 * Immutable description of an account kind. It holds the protocol, the server name that
 * AccountManager.addAccount appends after "@", and two texts kept as given. The constructor is
 * package-private, so only this package can create types.
 */
package ru.vl.chat.com.xabber.android.data.account;

/**
 * The one kind of account: a user of the messenger.example XMPP server.
 */
public class AccountType {

    private final AccountProtocol protocol;
    private final String serverName;
    private final String hint;
    private final String help;

    AccountType(AccountProtocol protocol, String serverName, String hint, String help) {
        this.protocol = protocol;
        this.serverName = serverName;
        this.hint = hint;
        this.help = help;
    }

    public AccountProtocol getProtocol() {
        return protocol;
    }

    public String getServerName() {
        return serverName;
    }

    public String getHint() {
        return hint;
    }

    public String getHelp() {
        return help;
    }
}
