/*
 * Runs the app in Robolectric as a console entry point and prints the launcher's visible text and
 * menu titles.
 */
package ru.vl.chat;

import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.ui.ContactList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README: the app in Robolectric, the host. The Application boots and
 * signs in (the dial host set to this machine), then the launcher opens and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The host settings are written before the first account lookup so that signing in dials
        // the local machine.
        PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit()
                .putString(SettingsManager.CONNECTION_HOST, "127.0.0.1")
                .putString(SettingsManager.UPLOAD_URL, "http://127.0.0.1:8089/").commit();
        final AccountManager accounts = AccountManager.getInstance();
        final String account = accounts.getAccounts().iterator().next();
        // Waits up to 30 s, pumping the main looper. The status is printed either way, so a failed
        // sign-in still lets the launcher print.
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return accounts.getAccount(account).getConnectionThread().isConnected();
            }
        });
        System.out.println("Account " + account + (accounts.getAccount(account).getConnectionThread().isConnected()
                ? " signed in" : " not signed in"));
        ContactList launcher = Robolectric.buildActivity(ContactList.class).setup().get();
        System.out.println("== " + launcher.getTitle());
        print(launcher.findViewById(android.R.id.content));
        Menu menu = shadowOf(launcher).getOptionsMenu();
        // The options menu can be null when the activity created none, and the loop guards against
        // that.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("[menu] " + menu.getItem(i).getTitle());
        }
    }

    /**
     * Depth-first walk that prints every non-empty TextView under a visible view.
     */
    private static void print(View view) {
        // A hidden or gone view cuts off its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A ListView's rows are taken from its adapter rather than its children, so items that
        // were never laid out still print.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }
}
