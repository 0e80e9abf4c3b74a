/*
 * Checks that the wide room list shows the rooms handed to the application and opens a chat for a
 * tapped one. Two rooms are created locally for one account and passed to fillRoomList before the
 * activity is built. The list must therefore be filled by the time setup runs. No server is
 * needed.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.intent.EntityIntentBuilder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomsListWiderTest {

    @Test
    public void listsTheRoomsAndATapOpensOne() {
        String account = "ivan@messenger.example";
        MUCManager manager = MUCManager.getInstance();
        // The first room has a place text and the second has an empty one. The row check below
        // relies on the status text ending with the place, appended after ", ".
        manager.createRoom(account, "road@conference.messenger.example", "ivan", "", "Пробка", false, null, 600,
                false, false, "Светланская, 1", 0, 0, "", false, false);
        manager.createRoom(account, "dtp@conference.messenger.example", "ivan", "", "ДТП", false, null, 600,
                false, false, "", 0, 0, "", false, false);
        // The rooms are given to the application before buildActivity, so the screen can read them
        // during setup.
        Application.getInstance().fillRoomList(Arrays.asList(manager.getRoomChat(account, "road@conference.messenger.example"),
                manager.getRoomChat(account, "dtp@conference.messenger.example")));

        ChatRoomsListWider activity = Robolectric.buildActivity(ChatRoomsListWider.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.conferenceslistView);
        assertEquals(2, list.getAdapter().getCount());
        // Asking the adapter for the row view directly avoids depending on the ListView having
        // laid out its children.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Пробка", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.status)).getText().toString().endsWith(", Светланская, 1"));

        // Position 1 is the second room. The started intent must target ChatViewer and carry that
        // room's JID as its user.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals("dtp@conference.messenger.example", EntityIntentBuilder.getUser(intent));
    }
}
