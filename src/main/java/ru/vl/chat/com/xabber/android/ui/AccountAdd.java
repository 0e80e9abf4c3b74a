/*
 * Adds the app's account, either through OAuth or through a name and password form, and hands it
 * back to the caller. The account type is always the first from getAccountTypes(). For OAuth,
 * onClick starts OAuthActivity and onActivityResult creates the account from the returned token;
 * otherwise onClick builds it from the form after dropping any existing account. Starting intents
 * may carry INTENT_USERNAME and INTENT_PASSWORD to prefill the form. On success the activity
 * finishes with RESULT_OK and an intent built by AccountIntentBuilder, which
 * getAuthenticatorResultAccount reads back.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.account.AccountType;
import ru.vl.chat.com.xabber.android.data.intent.AccountIntentBuilder;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;
import ru.vl.chat.util.DromAccountsSymbolReplacement;

/**
 * Activity to account addition.
 */
public class AccountAdd extends ManagedActivity implements OnClickListener,
        OnItemSelectedListener {

    /**
     * Requested OAuth WML activity.
     */
    private static final int OAUTH_WML_REQUEST_CODE = 1;

    /**
     * Both extras must be present for onCreate to prefill the form; one alone is ignored.
     */
    public static final String INTENT_USERNAME = "userName";
    public static final String INTENT_PASSWORD = "userPassword";

    /**
     * Saved instance state: selected account type.
     */
    private static final String SAVED_ACCOUNT_TYPE = "com.xabber.android.ui.AccountAdd.ACCOUNT_TYPE";

    /**
     * Its state decides, in both add paths, whether the password is stored.
     */
    private CheckBox storePasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When super.onCreate has already marked the activity finishing, the layout and listeners
        // are not set up.
        if (isFinishing())
            return;
        setContentView(R.layout.account_add);

        storePasswordView = (CheckBox) findViewById(R.id.store_password);

        if (!Application.getInstance().isContactsSupported()) {
        }

        if (savedInstanceState != null)
            savedInstanceState.getString(SAVED_ACCOUNT_TYPE);

        findViewById(R.id.ok).setOnClickListener(this);

        InputMethodManager mgr = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard on open, using the OK button's window token.
        mgr.hideSoftInputFromWindow((findViewById(R.id.ok)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


        // ------------------ поддержка авторизации напрямую по имени и паролю из интента
        Intent intent = this.getIntent();

        if (intent.hasExtra(INTENT_USERNAME) && intent.hasExtra(INTENT_PASSWORD)) {
            final EditText accountView = (EditText) findViewById(R.id.account_user_name);
            final EditText accountPassword = (EditText) findViewById(R.id.account_password);

            // The incoming name goes through unreplaceAccountSymbolsToUnicode, the reverse
            // direction of the replaceAccountSymbolsToUnicode call that onClick makes before
            // adding the account.
            accountView.setText(DromAccountsSymbolReplacement.unreplaceAccountSymbolsToUnicode(intent.getStringExtra(INTENT_USERNAME)));
            accountPassword.setText(intent.getStringExtra(INTENT_PASSWORD));
            // Cursors go to the end of the prefilled text; onResume repeats this each time the
            // activity returns.
            accountView.setSelection(accountView.getText().length());
            accountPassword.setSelection(accountPassword.getText().length());
        }

        // ------------- end ---------------------------------------------------------------------


    }

    @Override
    public void onResume() {
        super.onResume();

        EditText accountView = (EditText) findViewById(R.id.account_user_name);
        EditText accountPassword = (EditText) findViewById(R.id.account_password);
        accountView.setSelection(accountView.getText().length());
        accountPassword.setSelection(accountPassword.getText().length());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful OAuth result is handled; a cancelled one leaves the activity open.
        if (requestCode == OAUTH_WML_REQUEST_CODE && resultCode == RESULT_OK) {
            // An invalidated result returns silently, while a missing token is reported as an
            // authentication failure.
            if (OAuthActivity.isInvalidated(data))
                return;

            final String token = OAuthActivity.getToken(data);
            if (token == null) {
                Application.getInstance().onError(R.string.AUTHENTICATION_FAILED);
                return;
            }

            final String account;
            try {
                // The account is created with no user name, the token in the password slot and the
                // first account type.
                account = AccountManager.getInstance().addAccount(null, token,
                        AccountManager.getInstance().getAccountTypes().get(0),
                        false, storePasswordView.isChecked());
            } catch (final NetworkException e) {
                // On a network error the error is reported and the activity stays open.
                Application.getInstance().onError(e);
                return;
            }

            setResult(RESULT_OK, createAuthenticatorResult(this, account));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok: {
                // This flow has no type picker: the first registered type decides between OAuth
                // and the form.
                AccountType accountType = AccountManager.getInstance().getAccountTypes().get(0);

                if (accountType.getProtocol().isOAuth())
                    startActivityForResult(OAuthActivity.createIntent(this, accountType.getProtocol()),
                            OAUTH_WML_REQUEST_CODE);
                else {
                    EditText userView = (EditText) findViewById(R.id.account_user_name);
                    EditText passwordView = (EditText) findViewById(R.id.account_password);
                    String account;

                    try {


                        // The reserved shared name is checked against the raw input, before symbol
                        // replacement, and rejected with a toast.
                        if (userView.getText().toString().equals(Application.commonJabberAccountName)) {
                            Toast.makeText(this,
                                    "Это имя аккаунта запрещено к использованию", Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        // Only one account is kept: the first existing one is removed before the
                        // new one is added. An empty name, which addAccount refuses, keeps it.
                        if (AccountManager.getInstance().getAccounts().size() > 0 && userView.getText().length() > 0) {
                            String previousAccount = AccountManager.getInstance().getAccounts().iterator().next();
                            AccountManager.getInstance().removeAccount(previousAccount);
                        }

                        // The typed name is converted before addAccount, matching the stored form
                        // that onCreate converts back for display.
                        String preparedUserID = DromAccountsSymbolReplacement.replaceAccountSymbolsToUnicode(userView.getText().toString());

                        account = AccountManager.getInstance().addAccount(preparedUserID, passwordView.getText().toString(), accountType, true,
                                storePasswordView.isChecked());

                        // After a successful add, the password field is cleared and the keyboard
                        // hidden for both fields before the result is returned.
                        passwordView.setText("");
                        InputMethodManager mgr = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(userView.getWindowToken(), 0);
                        mgr.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);

                    } catch (final NetworkException e) {
                        // A network failure is reported and the activity stays open with the typed
                        // name kept.
                        Application.getInstance().onError(e);
                        return;
                    }

                    setResult(RESULT_OK, createAuthenticatorResult(this, account));
                    finish();
                }

                break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Hides the credentials panel for OAuth types and shows it otherwise, then fills the name
        // hint and help text from the same first type.
        AccountType accountType = AccountManager.getInstance().getAccountTypes().get(0);

        boolean oauth = accountType.getProtocol().isOAuth();
        if (oauth)
            findViewById(R.id.auth_panel).setVisibility(View.GONE);
        else
            findViewById(R.id.auth_panel).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.account_user_name)).setHint(accountType
                .getHint());
        ((TextView) findViewById(R.id.account_help)).setText(accountType
                .getHelp());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * @return Intent to add an account.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, AccountAdd.class);
    }

    /**
     * @return Created account.
     */
    private static Intent createAuthenticatorResult(Context context,
                                                    String account) {
        // The returned intent carries only the account name; getAuthenticatorResultAccount reads
        // it back with AccountIntentBuilder.getAccount.
        return new AccountIntentBuilder(null, null).setAccount(account).build();
    }

    /**
     * @return Created account if specified.
     */
    public static String getAuthenticatorResultAccount(Intent intent) {
        return AccountIntentBuilder.getAccount(intent);
    }

}
