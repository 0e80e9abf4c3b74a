/*
 * Pairs an account with a user address and compares both as strings.
 */
package ru.vl.chat.com.xabber.android.data.entity;

import android.text.TextUtils;

/**
 * Something that belongs to one user of one account.
 */
public class BaseEntity {

    protected final String account;
    protected final String user;

    public BaseEntity(String account, String user) {
        this.account = account;
        this.user = user;
    }

    public String getAccount() {
        return account;
    }

    public String getUser() {
        return user;
    }

    /**
     * An overload, not Object.equals. TextUtils.equals treats two nulls as equal, and hash-based
     * collections do not use this method.
     */
    public boolean equals(String account, String user) {
        return TextUtils.equals(this.account, account) && TextUtils.equals(this.user, user);
    }
}
