/*
 * Checks that an account's room chats follow the room list the server reports after the account
 * connects. Rooms the server lists are added, rooms it does not list are dropped, and the names of
 * kept rooms are refreshed. A second connection as petr first creates the server-side rooms. Then
 * ivan signs in, and local room chats are seeded before the test waits for the sync to take
 * effect. A room held under another account must survive the sync.
 */
package ru.vl.chat.com.xabber.android.service;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vl.chat.TestAccounts;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;

import static org.junit.Assert.*;

/**
 * Needs the server of server/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateRoomsAsyncTest {

    @Test
    public void roomChatsFollowTheServersRoomList() throws Exception {
        // A base-36 timestamp suffix makes the room names unique per run, so rooms left on the
        // server by earlier runs cannot satisfy the checks.
        String suffix = Long.toString(System.currentTimeMillis(), 36);
        final String fresh = "fresh" + suffix + "@conference.messenger.example";
        final String renamed = "renamed" + suffix + "@conference.messenger.example";
        final String gone = "gone" + suffix + "@conference.messenger.example";
        XMPPConnection other = TestAccounts.other("petr");
        for (String room : new String[] {fresh, renamed}) {
            MultiUserChat multiUserChat = new MultiUserChat(other, room);
            try {
                // create throws XMPPException when the room already exists. Joining instead still
                // leaves petr an occupant, so the room stays on the server either way.
                multiUserChat.create("petr");
            } catch (XMPPException e) {
                multiUserChat.join("petr");
            }
        }

        // The list is synced once the account is connected (and every minute after).
        final String account = TestAccounts.signIn("ivan");
        final MUCManager manager = MUCManager.getInstance();
        // The public name "old" is seeded so that the sync's rename shows up. This room exists on
        // the server as well as locally.
        manager.createRoom(account, renamed, "ivan", "", "old", false, null, 600, false, false, "", 0, 0, "", false, false);
        // gone is never created on the server, so the sync has to remove it from ivan's rooms.
        manager.createRoom(account, gone, "ivan", "", "gone", false, null, 600, false, false, "", 0, 0, "", false, false);
        // Another account's room is not this account's to remove.
        manager.createRoom("anna@messenger.example", gone, "anna", "", "gone", false, null, 600, false, false, "", 0, 0, "", false, false);
        // The sync runs asynchronously after connecting, so poll until all three effects have
        // happened before asserting them one by one.
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return manager.getRoomChat(account, fresh) != null && manager.getRoomChat(account, gone) == null
                        && !"old".equals(manager.getRoomChat(account, renamed).getPublicNameForSave());
            }
        });
        assertNotNull(manager.getRoomChat(account, fresh));
        assertNull(manager.getRoomChat(account, gone));
        assertNotNull(manager.getRoomChat("anna@messenger.example", gone));
        assertNotEquals("old", manager.getRoomChat(account, renamed).getPublicNameForSave());
        // The server gives no place (0.0): the updated room keeps none.
        assertNull(manager.getRoomChat(account, renamed).getGeoPoint());
        // Disconnecting petr and signing ivan out keeps these sessions from carrying over into
        // other tests.
        other.disconnect();
        TestAccounts.signOut(account);
    }
}
