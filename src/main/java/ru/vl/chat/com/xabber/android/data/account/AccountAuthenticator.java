/*
 * Lazily created singleton AbstractAccountAuthenticator built on the Application context. Only
 * addAccount does any work: it returns a bundle whose KEY_INTENT opens AccountAdd. The intent also
 * carries the system's response object, so that screen can report the result. Every other
 * operation returns null.
 */
package ru.vl.chat.com.xabber.android.data.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import ru.vl.chat.Application;
import ru.vl.chat.com.xabber.android.ui.AccountAdd;

/**
 * Account type "ru.vl.chat" of the system's accounts: adding one opens AccountAdd.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private static AccountAuthenticator instance;

    private AccountAuthenticator() {
        super(Application.getInstance());
    }

    /**
     * synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized AccountAuthenticator getInstance() {
        if (instance == null)
            instance = new AccountAuthenticator();
        return instance;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = AccountAdd.createIntent(Application.getInstance());
        // The response travels with the intent, so the AccountAdd screen can answer the system.
        intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(android.accounts.AccountManager.KEY_INTENT, intent);
        // Returning the intent instead of a result lets the system start the AccountAdd screen
        // itself.
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
