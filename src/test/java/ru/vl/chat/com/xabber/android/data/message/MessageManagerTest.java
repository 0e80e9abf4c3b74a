/*
 * Covers message intake. A chat message with a photo extension from another client is stored,
 * notified and has its photo downloaded. A stored photo row with no address loads as an error. A
 * room message stamped in the future is clamped to the current time.
 */
package ru.vl.chat.com.xabber.android.data.message;

import android.app.Notification;
import android.content.Context;
import android.database.Cursor;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import ru.vl.chat.Application;
import ru.vl.chat.TestAccounts;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.org.jivesoftware.smack.packet.Message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first test needs the server of server/start.sh (XMPP and photo host).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

    @Test
    public void aMessageFromAnotherClientIsStoredNotifiedAndItsPhotoFetched() throws Exception {
        final String account = TestAccounts.signIn("ivan");
        final String petr = "petr@messenger.example";
        byte[] photo = "a photo".getBytes("UTF-8");
        // Uploads the photo bytes to the local photo host, which replies with JSON holding the
        // download URL.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8089/").openConnection();
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write(photo);
        out.close();
        String url = new org.json.JSONObject(read(post.getInputStream())).getString("url");

        XMPPConnection other = TestAccounts.other("petr");
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(account,
                org.jivesoftware.smack.packet.Message.Type.chat);
        message.setBody("look");
        // The app's extension element carries the photo URL as a "photo" child value.
        DefaultPacketExtension vl = new DefaultPacketExtension(Message.ELEMENT, Message.NAMESPACE);
        vl.setValue("photo", url);
        message.addExtension(vl);
        other.sendPacket(message);

        // Waits until the chat exists, has a last message and the message table holds a photo
        // path, meaning the download has finished.
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() throws Exception {
                AbstractChat chat = MessageManager.getInstance().getChat(account, petr);
                return chat != null && chat.getLastMessage() != null && photoPathStored(account, petr) != null;
            }
        });
        MessageItem item = MessageManager.getInstance().getChat(account, petr).getLastMessage();
        assertEquals("look", item.getText());
        assertEquals(url, item.getPhotoUrl());
        assertEquals(item.getPhotoPath(), photoPathStored(account, petr));
        // The downloaded file must hold exactly the bytes that were uploaded.
        assertArrayEquals(photo, Files.readAllBytes(new File(item.getPhotoPath()).toPath()));
        // Takes the first posted notification, which assumes nothing was notified earlier in this
        // process.
        Notification notification = shadowOf((android.app.NotificationManager) Application.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("look", notification.extras.getString(Notification.EXTRA_TEXT));
        other.disconnect();
        TestAccounts.signOut(account);
    }

    private static String photoPathStored(String account, String user) {
        Cursor cursor = MessageTable.getInstance().list(account, user);
        try {
            // Reads the newest row of the conversation, or null when the table holds none.
            return cursor.moveToLast() ? MessageTable.getPhotoPath(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until read() returns -1 at end of stream.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void aStoredPhotoMessageWithoutAddressIsAnErrorOnLoad() throws Exception {
        // Stores a row for an account that is never signed in, with a photo file path but, as the
        // test name says, no address to fetch it from.
        MessageTable.getInstance().add("anna@messenger.example", "petr@messenger.example", null, "", "", null,
                "/sdcard/photo.jpg", null, null, new Date(), null, false, true, false, false, "p1");
        // Opening the chat loads its stored messages in the background, so the test waits for the
        // last message to appear.
        final AbstractChat chat = MessageManager.getInstance().getOrCreateChat("anna@messenger.example", "petr@messenger.example");
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return chat.getLastMessage() != null;
            }
        });
        assertTrue(chat.getLastMessage().isError());
    }

    @Test
    public void aRoomMessageStampedAheadOfTheClockIsClampedToIt() {
        String room = "clock@conference.messenger.example";
        MUCManager.getInstance().createRoom("anna@messenger.example", room, "anna", "", "", false, null, 600, false,
                false, "", 0, 0, "", false, false);
        AbstractChat chat = MUCManager.getInstance().getRoomChat("anna@messenger.example", room);
        // The timestamp is one hour ahead of the clock.
        MessageItem item = chat.newMessage(chat, "petr", "hi", null, null, null, null,
                new Date(System.currentTimeMillis() + 3600000), true, false, false, true, true, false, "p2", false, false);
        // Both the delay stamp and the timestamp must not be later than the current time.
        assertFalse(item.getDelayTimestamp().after(new Date()));
        assertFalse(item.getTimestamp().after(new Date()));
    }
}
