/*
 * Drives the PreferenceEditor screen under Robolectric. It first checks that the preference list
 * shows exactly the expected SettingsManager keys in the expected order. It then toggles one
 * preference with a list click and edits another through its dialog, reading each change back
 * through SettingsManager's getters. The steps share one activity and must run in this order,
 * because positions 5 and 7 only mean something once the key order has been confirmed.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.vl.chat.com.xabber.android.data.SettingsManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenceEditorTest {

    @Test
    public void showsTheSettingsAndAChangeIsReadBack() {
        PreferenceEditor activity = Robolectric.buildActivity(PreferenceEditor.class).setup().get();
        // The fragment is placed in android.R.id.content, so the preference ListView is found
        // inside the fragment's view by the standard list id.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        String[] keys = {SettingsManager.PUSH_NOTIFICATION, SettingsManager.EVENTS_MESSAGE,
                SettingsManager.CHATS_DOWNLOAD_PHOTOS, SettingsManager.SAVE_TO_GALLERY, SettingsManager.CHATS_HIDE_KEYBOARD,
                SettingsManager.CHATS_SEND_BY_ENTER, SettingsManager.KEEP_SCREEN_BLOCKED, SettingsManager.CONNECTION_HOST,
                SettingsManager.UPLOAD_URL};
        // The count is checked first, so a missing or extra preference fails here and does not
        // just shift the per-position key checks.
        assertEquals(keys.length, list.getAdapter().getCount());
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], ((Preference) list.getAdapter().getItem(i)).getKey());

        // Position 5 is CHATS_SEND_BY_ENTER in the key array: it starts false and one click turns
        // it on.
        assertFalse(SettingsManager.chatsSendByEnter());
        click(list, 5);
        assertTrue(SettingsManager.chatsSendByEnter());

        // Position 7 is CONNECTION_HOST, which opens a text-entry dialog instead of toggling.
        click(list, 7);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets anything posted by the positive button run before the stored
        // host is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", SettingsManager.connectionHost());
    }

    /**
     * ListView.performItemClick needs a row view, a position and a row id, so the adapter builds
     * the row and the position is also passed as the id.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
