/*
 * Exercises the chat screen through four paths. It sends text to a live contact, then quotes and
 * removes it through the message menu. It checks a map room's radius panel and its menu items. It
 * also checks that the camera action sends the file it prepared. The first two tests need the
 * local server and a signed-in account, while the camera test works on local state only. Each
 * screen is built with ChatViewer.createIntent for an account and a contact or room. Started
 * activities are read back from the shadow rather than launched.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.TestAccounts;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.com.xabber.android.data.message.MessageItem;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.ui.fragments.ChatViewerFragment;
import ru.vl.chat.map.ChatMapChooseLocation;
import ru.vl.chat.map.ChatMapRadius;
import ru.vl.chat.map.ChatMapShowRooms;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Needs the server of server/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatViewerTest {

    @Test
    public void sendsTextQuotesAndRemovesIt() throws Exception {
        String account = TestAccounts.signIn("ivan");
        XMPPConnection other = TestAccounts.other("petr");
        // The collector is created before sending, so the message cannot reach petr before
        // collection starts.
        final PacketCollector collector = other.createPacketCollector(new PacketTypeFilter(Message.class));
        ChatViewer activity = Robolectric.buildActivity(ChatViewer.class,
                ChatViewer.createIntent(Application.getInstance(), account, "petr@messenger.example")).setup().get();
        EditText input = (EditText) activity.findViewById(R.id.chat_input);
        // Leading spaces and the trailing newline are present here but absent from the received
        // body, so sending trims the text.
        input.setText("  привет\n");
        activity.findViewById(R.id.chat_send).performClick();
        final Message[] received = new Message[1];
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                // The assignment inside the condition keeps the latest polled packet. Packets
                // whose body is null are passed over, and polling continues.
                return (received[0] = (Message) collector.pollResult()) != null && received[0].getBody() != null;
            }
        });
        assertEquals("привет", received[0].getBody());
        // The input is cleared once the message is sent.
        assertEquals("", input.getText().toString());

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The sent message is the only entry in the chat list, which contextMenu relies on because
        // it presses the first row.
        assertEquals(1, list.getAdapter().getCount());
        contextMenu(list, "Цитировать");
        // Quoting puts a header line beginning with "> ivan: " into the input, followed by the
        // quoted text and a newline.
        assertTrue(input.getText().toString().startsWith("> ivan: "));
        assertTrue(input.getText().toString().endsWith("\nпривет\n"));
        contextMenu(list, "Удалить");
        // Removing drops the message from the list, leaving it empty.
        assertEquals(0, list.getAdapter().getCount());
        other.disconnect();
        TestAccounts.signOut(account);
    }

    @Test
    public void theMapRoomOpensItsRadiusAndPlaceScreens() throws Exception {
        final String account = TestAccounts.signIn("ivan");
        String room = "mapvl@conference.drom.ru";
        // The room list sync after sign-in drops rooms the server does not list: let it pass first.
        final String gone = "gone" + System.currentTimeMillis() + "@conference.messenger.example";
        MUCManager.getInstance().createRoom(account, gone, "ivan", "", "", false, null, 600, false, false, "", 0, 0, "",
                false, false);
        // Waiting until gone is dropped proves the first sync has finished. The map room created
        // next therefore cannot be removed by it.
        TestAccounts.waitFor(new TestAccounts.Condition() {
            public boolean done() {
                return MUCManager.getInstance().getRoomChat(account, gone) == null;
            }
        });
        // The room is created with 300 where the first test's rooms have 600. The menu check below
        // reads the same 300 back after setRaduis(300).
        MUCManager.getInstance().createRoom(account, room, "ivan", "", "", false, null, 300, false, false, "", 0, 0, "",
                false, false);
        ChatViewer activity = Robolectric.buildActivity(ChatViewer.class,
                ChatViewer.createIntent(Application.getInstance(), account, room)).setup().get();
        assertTrue(activity.findViewById(R.id.panel_chat_radius).isShown());
        activity.findViewById(R.id.panel_chat_radius).performClick();
        Intent radius = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatMapRadius.class.getName(), radius.getComponent().getClassName());
        // Seek value 300 is 10 km, i.e. 100 steps of the picker, which answers in metres (7.3 km is seek 286).
        assertEquals(100, radius.getIntExtra(ChatMapRadius.MAP_RADIUS, -1));
        TextView panel = (TextView) activity.findViewById(R.id.textRadius);
        // The picker answers 7300 metres. The panel then shows 7.2 km, and the next request sends
        // 72 steps.
        shadowOf(activity).receiveResult(radius, Activity.RESULT_OK, new Intent().putExtra(ChatMapRadius.MAP_RADIUS, 7300));
        assertEquals("Сообщения в радиусе 7.2 км", panel.getText().toString());
        activity.findViewById(R.id.panel_chat_radius).performClick();
        radius = shadowOf(activity).getNextStartedActivity();
        assertEquals(72, radius.getIntExtra(ChatMapRadius.MAP_RADIUS, -1));
        // An answer of 0 metres is shown as an unlimited radius.
        shadowOf(activity).receiveResult(radius, Activity.RESULT_OK, new Intent().putExtra(ChatMapRadius.MAP_RADIUS, 0));
        assertEquals("Радиус не ограничен", panel.getText().toString());
        // The raw value 300 is restored on the room. The map menu item passes it through
        // unchanged, whereas the picker request above sent 100 steps for the same value.
        MUCManager.getInstance().getRoomChat(account, room).setRaduis(300);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.radius_chat_selector_chat_viewer));
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatMapShowRooms.class.getName(), map.getComponent().getClassName());
        assertEquals(300, map.getIntExtra(ChatMapShowRooms.MAP_RADIUS, 0));

        // The place item opens the location chooser in select mode for this room's JID.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_room_place));
        Intent place = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatMapChooseLocation.class.getName(), place.getComponent().getClassName());
        assertEquals(ChatMapChooseLocation.CHOOSE_TYPE_SELECT_LOCATION, place.getIntExtra(ChatMapChooseLocation.CHOOSE_TYPE, 0));
        assertEquals(room, place.getStringExtra(ChatMapChooseLocation.ROOMJID));
        TestAccounts.signOut(account);
    }

    @Test
    public void theCameraItemSendsThePhotoItsFileGot() throws Exception {
        // No sign-in is done here; the chat between these two JIDs exists only locally.
        ChatViewer activity = Robolectric.buildActivity(ChatViewer.class,
                ChatViewer.createIntent(Application.getInstance(), "ivan@messenger.example", "vera@messenger.example")).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("chat");
        // Selecting this item must start an activity whose EXTRA_OUTPUT names the file the photo
        // is to be written to.
        assertTrue(fragment.onContextItemSelected(new RoboMenuItem(260)));
        Uri output = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes bytes to that file in place of the camera, so the result handler finds a file
        // there.
        Files.write(new File(output.getPath()).toPath(), "a photo".getBytes("UTF-8"));
        // The camera answers with an intent that carries no data.
        fragment.onActivityResult(ChatViewerFragment.REQUEST_CODE_PHOTO, Activity.RESULT_OK, new Intent());
        MessageItem sent = MessageManager.getInstance().getChat("ivan@messenger.example", "vera@messenger.example").getLastMessage();
        assertTrue(sent.getPhotoPath().endsWith(output.getLastPathSegment()));
    }

    /**
     * Long press on the first message, then the item with that title.
     */
    private static void contextMenu(ListView list, String title) {
        // Only child 0 is pressed, so callers rely on the target message being the first visible
        // row.
        list.getChildAt(0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Every item whose title matches is clicked, so callers pass titles that appear once in
        // the menu.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (title.equals(items.getAdapter().getItem(i).toString()))
                shadowOf(dialog).clickOnItem(i);
        // Idling the main looper runs the work the item click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
