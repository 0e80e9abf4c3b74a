/*
 * Checks the contact search screen. A prefix search lists matching user names from the server, and
 * tapping one opens a chat and adds the contact to the roster. OK with an empty name shows a
 * toast, while Cancel closes the screen. A second test shows that after a failed search a retry is
 * left pending on the screen's handler, and destroying the screen drops it. The first test needs
 * the local server and a signed-in anna account.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.vl.chat.R;
import ru.vl.chat.TestAccounts;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.intent.EntityIntentBuilder;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Needs the server of server/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSearcherTest {

    @Test
    public void findsByPrefixAddsTheTappedContactAndWantsAName() throws Exception {
        final String account = TestAccounts.signIn("anna");
        ContactSearcher activity = Robolectric.buildActivity(ContactSearcher.class).setup().get();
        ((EditText) activity.findViewById(R.id.contact_add_name)).setText("iva");
        // The search runs asynchronously, so its results are awaited below rather than read at
        // once.
        activity.findViewById(R.id.search_refresh).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.conferenceslistView);
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                // Waiting for exactly two entries matches the two users the prefix is expected to
                // find.
                return list.getAdapter().getCount() == 2;
            }
        });
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            found.add((String) list.getAdapter().getItem(i));
        assertEquals(java.util.Arrays.asList("ivan", "ivanov"), found);

        // Tapping the first name finishes the screen and starts ChatViewer with the full JID. The
        // chat becomes active at once.
        list.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatViewer.class.getName(), chat.getComponent().getClassName());
        assertEquals("ivan@messenger.example", EntityIntentBuilder.getUser(chat));
        assertTrue(MessageManager.getInstance().getChat(account, "ivan@messenger.example").isActive());
        // The roster entry arrives asynchronously from the server, so poll until it exists.
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return AccountManager.getInstance().getAccount(account).getConnectionThread().getXMPPConnection()
                        .getRoster().getEntry("ivan@messenger.example") != null;
            }
        });
        assertNotNull(AccountManager.getInstance().getAccount(account).getConnectionThread().getXMPPConnection()
                .getRoster().getEntry("ivan@messenger.example"));

        // A fresh screen has an empty name field, so OK must be refused with the empty-name toast
        // and the screen kept open.
        activity = Robolectric.buildActivity(ContactSearcher.class).setup().get();
        activity.findViewById(R.id.ok).performClick();
        assertEquals(activity.getString(R.string.EMPTY_USER_NAME), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Cancel finishes the screen even with no name entered.
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        TestAccounts.signOut(account);
    }

    @Test
    public void aFailedSearchIsNotRetriedOnceTheScreenIsLeft() throws Exception {
        // No dial host is set here, so the common account is offline and the search fails.
        ActivityController<ContactSearcher> screen = Robolectric.buildActivity(ContactSearcher.class).setup();
        final ContactSearcher activity = screen.get();
        ((EditText) activity.findViewById(R.id.contact_add_name)).setText("iva");
        activity.findViewById(R.id.search_refresh).performClick();
        // The failure is reported only by a toast, so wait for that text to appear.
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return "Поиск неудался - проверьте интернет-соединение".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the failure, runContactSearch is still posted on searchHandler for a retry. Both
        // fields are read directly here, so they must stay visible to this package.
        assertTrue(activity.searchHandler.hasCallbacks(activity.runContactSearch));
        // A full teardown must remove the pending callback, so no search runs for a destroyed
        // screen.
        screen.pause().stop().destroy();
        assertFalse(activity.searchHandler.hasCallbacks(activity.runContactSearch));
    }
}
