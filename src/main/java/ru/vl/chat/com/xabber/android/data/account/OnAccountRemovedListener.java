/*
 * AccountManager calls it after the account's connection, row and push channel are gone.
 */
package ru.vl.chat.com.xabber.android.data.account;

/**
 * Manager listener: an account was removed; its data should go.
 */
public interface OnAccountRemovedListener {

    void onAccountRemoved(String account);
}
