/*
 * Works as a fluent builder: setAccount records the account, build puts it into a new intent under
 * a fixed extra key, and getAccount reads it back from a received intent.
 */
package ru.vl.chat.com.xabber.android.data.intent;

import android.content.Context;
import android.content.Intent;

/**
 * Builds an intent (for cls, or a bare one when cls is null) that carries an account.
 */
public class AccountIntentBuilder {

    /**
     * build and getAccount share this key, so the account can be read back only through this pair.
     */
    private static final String ACCOUNT = "ru.vl.chat.ACCOUNT";

    private final Context context;
    private final Class<?> cls;
    private String account;

    public AccountIntentBuilder(Context context, Class<?> cls) {
        this.context = context;
        this.cls = cls;
    }

    public AccountIntentBuilder setAccount(String account) {
        this.account = account;
        return this;
    }

    public Intent build() {
        Intent intent = cls == null ? new Intent() : new Intent(context, cls);
        // An unset account is stored as a null extra, which getAccount returns as null.
        return intent.putExtra(ACCOUNT, account);
    }

    public static String getAccount(Intent intent) {
        return intent.getStringExtra(ACCOUNT);
    }
}
