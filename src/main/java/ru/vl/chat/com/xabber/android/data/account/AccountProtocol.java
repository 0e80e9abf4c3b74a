/*
 * The only protocol is xmpp, and isOAuth always returns false.
 */
package ru.vl.chat.com.xabber.android.data.account;

public enum AccountProtocol {

    xmpp;

    public boolean isOAuth() {
        return false;
    }
}
