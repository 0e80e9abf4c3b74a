/*
 * Checks the launcher contact list. An open chat is listed under the contact's JID, and tapping it
 * opens ChatViewer. Each options-menu item starts its screen without the map_show_rooms extra.
 * Sending the screen to the background schedules an alarm for GoXaReceiver, and bringing it back
 * cancels that alarm. No server is needed because the chat is opened locally before the activity
 * is built.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.vl.chat.R;
import ru.vl.chat.cameraevents.CameraActivity;
import ru.vl.chat.com.xabber.android.data.intent.EntityIntentBuilder;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.receiver.GoXaReceiver;
import ru.vl.chat.map.ChatMapShowRooms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    @Test
    public void launcherListsOpenChatsAndItsMenuOpensTheScreens() {
        // The chat is opened before setup, so it is present when the list is first filled.
        MessageManager.getInstance().openChat("ivan@messenger.example", "petr@messenger.example");
        ActivityController<ContactList> controller = Robolectric.buildActivity(ContactList.class).setup();
        ContactList activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.contact_list);
        // The row is found by account and user instead of being assumed at position 0, since other
        // open chats may be listed too. The position stays -1 if the chat is missing.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((AbstractChat) list.getAdapter().getItem(i)).equals("ivan@messenger.example", "petr@messenger.example"))
                position = i;
        TextView name = (TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1);
        assertEquals("petr@messenger.example", name.getText().toString());

        // The click passes no view, only the position and id, and must still start the chat.
        list.performItemClick(null, position, position);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatViewer.class.getName(), chat.getComponent().getClassName());
        assertEquals("petr@messenger.example", EntityIntentBuilder.getUser(chat));

        // items and screens are parallel arrays: the menu item at index i must start screens[i].
        int[] items = {R.id.action_add_account, R.id.action_search_contact, R.id.action_rooms,
                R.id.action_rooms_map, R.id.action_camera, R.id.action_settings};
        Class<?>[] screens = {AccountAdd.class, ContactSearcher.class, MUCEditor.class,
                ChatMapShowRooms.class, CameraActivity.class, PreferenceEditor.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertFalse(intent.hasExtra("map_show_rooms"));
        }

        // Left for the background, the app schedules going extended away; back, it cancels it.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Pausing then stopping moves the activity into the background, which is when the alarm is
        // scheduled.
        controller.pause().stop();
        // The alarm's PendingIntent is unwrapped through its shadow to reach the intent it would
        // send.
        assertEquals(GoXaReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        // Starting again brings the screen back, after which no alarm remains scheduled.
        controller.start();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
