/*
 * Checks the room editor. It lists rooms from the server, filters them by the typed name, joins a
 * tapped room, refuses an empty room name, and handles an invitation intent through a dialog. A
 * petr connection creates the rooms first, and ivan signs in for the editor. Another test adds a
 * second account and checks that a tapped room is joined under the account it was listed for. The
 * last test holds the editor fragment's AsyncTasks in a list and runs them by hand, to show that a
 * fetch ending after the screen is destroyed queues no retry.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.TestAccounts;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomState;
import ru.vl.chat.com.xabber.android.ui.fragments.MUCEditorTextFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Needs the server of server/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class MUCEditorTest {

    @Test
    public void listsFiltersAndJoinsRoomsAndTakesAnInvitation() throws Exception {
        // A base-36 timestamp suffix keeps the room names unique across runs, so filtering by it
        // matches only this run's rooms.
        String suffix = Long.toString(System.currentTimeMillis(), 36);
        final String alpha = "alpha" + suffix + "@conference.messenger.example";
        String beta = "beta" + suffix + "@conference.messenger.example";
        XMPPConnection other = TestAccounts.other("petr");
        // After the loop, betaChat refers to the beta room; it is used later to send the
        // invitation.
        MultiUserChat betaChat = null;
        for (String room : new String[] {alpha, beta}) {
            betaChat = new MultiUserChat(other, room);
            try {
                // create throws if the room exists already, in which case petr joins it instead.
                betaChat.create("petr");
            } catch (XMPPException e) {
                betaChat.join("petr");
            }
        }
        final String account = TestAccounts.signIn("ivan");

        MUCEditor activity = Robolectric.buildActivity(MUCEditor.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.conferenceslistView);
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                // Wait until the list holds both rooms and its first item is no longer the
                // no-rooms placeholder.
                return list.getAdapter().getCount() >= 2 && !"Комнат не найдено".equals(list.getAdapter().getItem(0));
            }
        });
        // The finished room task is only weakly held: once it is collected, no match still shows the placeholder.
        System.gc();
        ((EditText) activity.findViewById(R.id.muc_room)).setText("zzz-none");
        // A filter matching nothing must show the placeholder as the only item.
        assertEquals("Комнат не найдено", list.getAdapter().getItem(0));
        ((EditText) activity.findViewById(R.id.muc_room)).setText("alpha" + suffix);
        // The alpha name with the suffix matches just one room.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("alpha" + suffix));
        // A tap finishes the screen and starts joining, which completes asynchronously.
        list.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return MUCManager.getInstance().getRoomChat(account, alpha).getState() == RoomState.available;
            }
        });
        assertEquals(RoomState.available, MUCManager.getInstance().getRoomChat(account, alpha).getState());

        // A fresh editor has an empty room field, so OK must show the empty-name toast and keep
        // the screen open.
        activity = Robolectric.buildActivity(MUCEditor.class).setup().get();
        activity.findViewById(R.id.ok).performClick();
        assertEquals(activity.getString(R.string.EMPTY_ROOM_NAME), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The invitation goes from petr's beta room to ivan's account JID, with an empty reason.
        betaChat.invite(account, "");
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return MUCManager.getInstance().getInvite(account, beta) != null;
            }
        });
        // The fragment builds the intent for this invitation, and opening the editor with it shows
        // the accept dialog during setup.
        Intent invite = MUCEditorTextFragment.createInviteIntent(Application.getInstance(), account, beta);
        activity = Robolectric.buildActivity(MUCEditor.class, invite).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button. The invitation is then consumed, the screen
        // stays open, and the room field holds the room's local part.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MUCManager.getInstance().getInvite(account, beta));
        assertFalse(activity.isFinishing());
        assertEquals("beta" + suffix, ((EditText) activity.findViewById(R.id.muc_room)).getText().toString());
        other.disconnect();
        TestAccounts.signOut(account);
    }

    @Test
    public void aTappedRoomIsJoinedWithTheAccountItWasListedFor() throws Exception {
        String name = "gamma" + Long.toString(System.currentTimeMillis(), 36);
        final String room = name + "@conference.messenger.example";
        XMPPConnection other = TestAccounts.other("petr");
        new MultiUserChat(other, room).join("petr");
        final String account = TestAccounts.signIn("ivan");
        // With a second account present, the tapped room must still be joined under ivan's
        // account, which the wait below checks.
        String second = AccountManager.getInstance().addAccount("anna", "secret",
                AccountManager.getInstance().getAccountTypes().get(0), true, true);
        MUCEditor activity = Robolectric.buildActivity(MUCEditor.class).setup().get();
        ((EditText) activity.findViewById(R.id.muc_room)).setText(name);
        final ListView list = (ListView) activity.findViewById(R.id.conferenceslistView);
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return !"Комнат не найдено".equals(list.getAdapter().getItem(0));
            }
        });
        list.performItemClick(null, 0, 0);
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return MUCManager.getInstance().getRoomChat(account, room).getState() == RoomState.available;
            }
        });
        assertEquals(RoomState.available, MUCManager.getInstance().getRoomChat(account, room).getState());
        other.disconnect();
        // The second account is signed out too, so neither account is left behind.
        TestAccounts.signOut(second);
        TestAccounts.signOut(account);
    }

    @Test
    public void aRoomFetchEndingAfterTheScreenIsLeftIsDroppedAndNotRetried() {
        // The screen's room fetches are held here and run by hand; no dial host is set, so they fail.
        final List<Runnable> fetches = new ArrayList<Runnable>();
        // Replaces the AsyncTask executor. Tasks submitted from a stack that contains
        // MUCEditorTextFragment are held in fetches, and all others go to the normal thread pool.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                // The call stack at the moment of execute tells which code submitted the task,
                // because Arrays.toString renders each frame with its class name.
                if (Arrays.toString(new Throwable().getStackTrace()).contains("MUCEditorTextFragment"))
                    fetches.add(task);
                else
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        });
        ActivityController<MUCEditor> screen = Robolectric.buildActivity(MUCEditor.class).setup();
        // Runs the first fetch, which fails because no dial host is set. Idling delivers its
        // result on the main thread while the screen is still alive.
        fetches.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        // Two minutes of looper time pass after destroy. A retry for the failed fetch would submit
        // a new task, so the list must stay empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(fetches.isEmpty());
        // A second screen queues a fetch and is destroyed before the fetch runs. No assertion
        // follows, so the test passes as long as delivering that late result to a destroyed screen
        // throws nothing.
        screen = Robolectric.buildActivity(MUCEditor.class).setup();
        screen.pause().stop().destroy();
        fetches.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
