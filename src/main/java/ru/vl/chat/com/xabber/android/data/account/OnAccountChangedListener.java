/*
 * Implemented by UI components. AccountManager calls it on the UI thread with a one-element
 * collection.
 */
package ru.vl.chat.com.xabber.android.data.account;

import java.util.Collection;

/**
 * UI listener: accounts were added, removed, connected or their rooms changed (UI thread).
 */
public interface OnAccountChangedListener {

    void onAccountsChanged(Collection<String> accounts);
}
