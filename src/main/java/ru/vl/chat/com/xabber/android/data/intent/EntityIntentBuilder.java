/*
 * Adds a user to the account intent. setAccount feeds both the parent and a local copy, and build
 * extends the parent's intent with the user extra and a data URI made of both.
 */
package ru.vl.chat.com.xabber.android.data.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds an intent that carries an account and a user; the pair is also its data, so pending
 * intents for different chats stay apart.
 */
public class EntityIntentBuilder extends AccountIntentBuilder {

    private static final String USER = "ru.vl.chat.USER";

    /**
     * Needed because the parent's account field is private and build uses the account in the URI.
     */
    private String account;
    private String user;

    public EntityIntentBuilder(Context context, Class<?> cls) {
        super(context, cls);
    }

    @Override
    public EntityIntentBuilder setAccount(String account) {
        super.setAccount(account);
        this.account = account;
        return this;
    }

    public EntityIntentBuilder setUser(String user) {
        this.user = user;
        return this;
    }

    @Override
    public Intent build() {
        return super.build().putExtra(USER, user)
                .setData(Uri.fromParts("vlchat", account + "/" + user, null));
    }

    public static String getUser(Intent intent) {
        return intent.getStringExtra(USER);
    }
}
