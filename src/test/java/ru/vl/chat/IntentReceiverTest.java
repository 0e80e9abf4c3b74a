/*
 * Feeds push intents for a broadcast channel, for the signed-in user's own address and for a group
 * room into IntentReceiver, then checks the posted notification texts.
 */
package ru.vl.chat;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.vl.chat.com.xabber.android.data.account.AccountItem;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {

    /**
     * Builds a push intent with the channel, sender and alert extras the receiver reads, then
     * calls it directly on the application context.
     */
    private static void push(String channel, String username, String alert) {
        new IntentReceiver().onReceive(Application.getInstance(), new Intent()
                .putExtra("channel", channel).putExtra("username", username).putExtra("alert", alert));
    }

    @Test
    public void broadcastDirectAndRoomPushesAreNotified() {
        String account = AccountManager.getInstance().getAccounts().iterator().next();
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        // The user's own bare address is built from the connection settings' user name and host,
        // so it matches as a direct-chat channel.
        String self = accountItem.getConnectionSettings().getUserName() + "@" + accountItem.getConnectionSettings().getHost();
        String room = "road@conference.messenger.example";
        // Creates the room locally so the receiver can treat pushes on that channel as room
        // messages.
        MUCManager.getInstance().createRoom(account, room, "me", "", "Road", false, null, 600, false, false, "", 0, 0, "",
                false, false);

        push("application_broadcast", "admin", "news");
        push(self, "petr", "hello");
        push(room, "petr", "hi all");

        List<String> texts = new ArrayList<String>();
        for (Notification notification : shadowOf((android.app.NotificationManager) Application.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // The broadcast and direct alerts appear unchanged, while the room alert is prefixed with
        // the sender ("petr: hi all"). The list is printed when the assertion fails.
        assertTrue(texts.toString(), texts.contains("news") && texts.contains("hello") && texts.contains("petr: hi all"));
    }
}
