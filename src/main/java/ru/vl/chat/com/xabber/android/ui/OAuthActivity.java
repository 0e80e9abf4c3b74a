/*
 * Writes and reads the intent extras of an OAuth sign-in: the protocol as its enum name, a token
 * and an invalidation flag.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.content.Context;
import android.content.Intent;

import ru.vl.chat.com.xabber.android.data.account.AccountProtocol;

/**
 * The extras of an OAuth sign-in; no account type of this app uses OAuth.
 */
public class OAuthActivity {

    private static final String EXTRA_PROTOCOL = "ru.vl.chat.OAuthActivity.PROTOCOL";
    private static final String EXTRA_TOKEN = "ru.vl.chat.OAuthActivity.TOKEN";
    private static final String EXTRA_INVALIDATE = "ru.vl.chat.OAuthActivity.INVALIDATE";

    public static Intent createIntent(Context context, AccountProtocol protocol) {
        // Stores protocol.name(), so protocol must not be null.
        return new Intent(context, OAuthActivity.class).putExtra(EXTRA_PROTOCOL, protocol.name());
    }

    public static boolean isInvalidated(Intent intent) {
        // False when the extra is absent.
        return intent.getBooleanExtra(EXTRA_INVALIDATE, false);
    }

    public static String getToken(Intent intent) {
        // Null when no token was put into the intent.
        return intent.getStringExtra(EXTRA_TOKEN);
    }
}
