/*
 * Exposes the account authenticator's binder to clients that bind with the platform's
 * authenticator intent action; onBind returns null for every other action.
 */
package ru.vl.chat.com.xabber.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.vl.chat.com.xabber.android.data.account.AccountAuthenticator;

/**
 * Service provided Xabber account authenticator.
 */
public class AccountAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT) ?
                AccountAuthenticator.getInstance().getIBinder() : null;

    }

}
