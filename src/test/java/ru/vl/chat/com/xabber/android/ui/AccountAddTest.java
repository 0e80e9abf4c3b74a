/*
 * Drives the account-adding screen both through its own form and through the system account
 * authenticator. The first test signs a real account in against the local server. It then checks
 * that the common account name and an empty name are refused, and the account list must stay
 * unchanged each time. The second test binds the authenticator service directly and checks that
 * its addAccount answer points the system at AccountAdd.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.TestAccounts;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.service.AccountAuthenticatorService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Needs the server of server/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAddTest {

    /**
     * Builds and fully starts a fresh AccountAdd, fills the user and password fields, and presses
     * OK. The activity is returned so the caller can check whether it finished and what result it
     * set.
     */
    private static AccountAdd signIn(String user, String password) {
        AccountAdd activity = Robolectric.buildActivity(AccountAdd.class).setup().get();
        ((EditText) activity.findViewById(R.id.account_user_name)).setText(user);
        ((EditText) activity.findViewById(R.id.account_password)).setText(password);
        activity.findViewById(R.id.ok).performClick();
        return activity;
    }

    @Test
    public void signsInAndRefusesTheCommonName() throws Exception {
        // Points connections at the local host before any account is added. commit writes
        // synchronously, so the setting is in place when the sign-in reads it.
        PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit()
                .putString(SettingsManager.CONNECTION_HOST, "127.0.0.1").commit();
        // This is fully qualified because android.accounts.AccountManager is imported under the
        // same simple name for the second test.
        final ru.vl.chat.com.xabber.android.data.account.AccountManager manager =
                ru.vl.chat.com.xabber.android.data.account.AccountManager.getInstance();
        AccountAdd activity = signIn("petr", "secret");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("petr@messenger.example", AccountAdd.getAuthenticatorResultAccount(shadowOf(activity).getResultIntent()));
        assertEquals(Collections.singletonList("petr@messenger.example"), manager.getAccounts());
        // The connection is made in the background after the screen finishes, so poll until the
        // account reports it is connected.
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return manager.getAccount("petr@messenger.example").getConnectionThread().isConnected();
            }
        });
        assertTrue(manager.getAccount("petr@messenger.example").getConnectionThread().isConnected());

        // A refused name leaves the screen open with a toast and adds no account.
        activity = signIn(Application.commonJabberAccountName, "secret");
        assertFalse(activity.isFinishing());
        assertEquals("Это имя аккаунта запрещено к использованию", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("petr@messenger.example"), manager.getAccounts());
        // An empty name is refused by addAccount and keeps the account.
        signIn("", "secret");
        assertEquals(Collections.singletonList("petr@messenger.example"), manager.getAccounts());
        // Signing out leaves no account behind for other tests.
        TestAccounts.signOut("petr@messenger.example");
    }

    @Test
    public void theSystemsAddAccountFlowOpensAccountAdd() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The binder returned for ACTION_AUTHENTICATOR_INTENT is wrapped as an
        // IAccountAuthenticator, so addAccount is called through the same interface the system
        // uses.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                .buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // A one-element array lets the anonymous callback hand its Bundle back, because locals
        // captured by an inner class must be final.
        final Bundle[] result = new Bundle[1];
        // Only onResult stores anything. If the authenticator answers through onError instead,
        // result[0] stays null and reading it below throws.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                result[0] = value;
            }

            public void onRequestContinued() {
            }

            public void onError(int errorCode, String errorMessage) {
            }
        }, "ru.vl.chat", null, null, new Bundle());
        // The answer carries an Intent under KEY_INTENT rather than a created account, so the
        // system is told to show that screen to collect the credentials.
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AccountAdd.class.getName(), intent.getComponent().getClassName());
    }
}
