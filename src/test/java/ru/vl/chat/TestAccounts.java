/*
 * Sets up XMPP sessions for integration tests against a local server. signIn replaces every app
 * account with one connected account and fails if it is not connected within 20 s. signOut removes
 * it and waits for the background queue. other opens a separate plain Smack session, and waitFor
 * pumps the Robolectric main looper while polling a condition. Tests are expected to pair signIn
 * with signOut.
 */
package ru.vl.chat;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts on the server of server/start.sh: the app's own (signed in as the user does) and other
 * clients (plain Smack).
 */
public class TestAccounts {

    public static String signIn(String user) throws Exception {
        // The host and upload URL are written before the account is added, so its connection dials
        // the local machine.
        PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit()
                .putString(SettingsManager.CONNECTION_HOST, "127.0.0.1")
                .putString(SettingsManager.UPLOAD_URL, "http://127.0.0.1:8089/").commit();
        AccountManager manager = AccountManager.getInstance();
        // Removing every existing account leaves exactly one, which the other tests pick with
        // iterator().next().
        for (String account : manager.getAccounts()) {
            manager.removeAccount(account);
        }
        String account = manager.addAccount(user, "secret", manager.getAccountTypes().get(0), true, true);
        // Polls every 100 ms for up to 20 s. The next assertion fails the test on timeout.
        for (long end = System.currentTimeMillis() + 20000; !manager.getAccount(account).getConnectionThread().isConnected()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertTrue(manager.getAccount(account).getConnectionThread().isConnected());
        return account;
    }

    /**
     * Removes the account and waits for the app's background work queued so far (its rows are
     * deleted there), so that it cannot reach into the next test.
     */
    public static void signOut(String account) throws Exception {
        AccountManager.getInstance().removeAccount(account);
        // Queues a marker task and waits for it to run, which relies on background tasks running
        // in submission order.
        final CountDownLatch done = new CountDownLatch(1);
        Application.getInstance().runInBackground(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // Fails the test if the queue has not drained within 60 s.
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    public static XMPPConnection other(String user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "messenger.example");
        // TLS is turned off so the session can connect to the local test server without
        // certificates.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        // The fixed resource "other" keeps this session apart from the app's own session for the
        // same user.
        connection.login(user, "secret", "other");
        return connection;
    }

    /**
     * Lets the app's threads and UI thread work until done() or 30 s.
     */
    public static void waitFor(Condition condition) throws Exception {
        // Polls every 100 ms for up to 30 s. Idling the main looper runs UI work that the app's
        // threads posted, which the condition may depend on.
        for (long end = System.currentTimeMillis() + 30000; !condition.done() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A final idle runs anything posted by the step that satisfied the condition, or after a
        // timeout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Condition {
        boolean done() throws Exception;
    }
}
