/*
 * Covers an account's lifecycle against a live server: it signs in, announces extended-away to the
 * user's other sessions, and is refused sends after sign-out.
 */
package ru.vl.chat.com.xabber.android.data.account;

import android.content.Context;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.vl.chat.R;
import ru.vl.chat.TestAccounts;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.connection.ConnectionManager;
import ru.vl.chat.com.xabber.android.receiver.GoXaReceiver;

import static org.junit.Assert.*;

/**
 * Needs the server of server/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    @Test
    public void signsInGoesExtendedAwayWhenIdleAndSendsNothingOffline() throws Exception {
        // signIn returns the bare address, which is checked next together with the user name the
        // connection was configured with.
        String account = TestAccounts.signIn("ivan");
        AccountItem item = AccountManager.getInstance().getAccount(account);
        assertEquals("ivan@messenger.example", account);
        assertEquals("ivan", item.getConnectionThread().getXMPPConnection().getConfiguration().username);

        // The server tells the user's other sessions when the app goes extended-away.
        XMPPConnection other = TestAccounts.other("ivan");
        final BlockingQueue<Presence> seen = new LinkedBlockingQueue<Presence>();
        other.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                seen.add((Presence) packet);
            }
        }, new PacketTypeFilter(Presence.class));
        Context context = RuntimeEnvironment.getApplication();
        // Calls the receiver directly with its own intent, which avoids waiting for an alarm to
        // fire.
        new GoXaReceiver().onReceive(context, GoXaReceiver.createIntent(context));
        // Matches only presence from the app's full address, meaning the bare address plus the
        // configured resource.
        String from = account + "/" + item.getConnectionSettings().getResource();
        Presence presence;
        // Drains presences until the extended-away one from the app arrives. The loop ends with
        // null after 10 s with nothing new.
        do {
            presence = seen.poll(10, TimeUnit.SECONDS);
        } while (presence != null && !(from.equals(presence.getFrom()) && presence.getMode() == Presence.Mode.xa));
        // Disconnects before asserting so that a failure does not leave the extra session open.
        other.disconnect();
        assertNotNull(presence);

        TestAccounts.signOut(account);
        try {
            // Once the account is removed, sending must throw NetworkException with the
            // not-connected message instead of queueing the packet.
            ConnectionManager.getInstance().sendPacket(account, new Presence(Presence.Type.available));
            fail();
        } catch (NetworkException e) {
            assertEquals(R.string.NOT_CONNECTED, e.getResourceId());
        }
    }
}
