/*
 * Checks that queued push registrations stay stored while the push host cannot be reached.
 */
package ru.vl.chat;

import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZeroPushHelperTest {

    private static final String CHANNEL = "road@conference.messenger.example";

    /**
     * Counts table rows whose stored operation type equals the enum ordinal and whose channel
     * matches. TextUtils.equals treats two nulls as equal, which device-token rows need.
     */
    private static int rows(ZeroPushHelper.NotifyType type, String channel) {
        Cursor cursor = ZeroPushItemTable.getInstance().list();
        int count = 0;
        while (cursor.moveToNext()) {
            if (ZeroPushItemTable.getOperationType(cursor) == type.ordinal()
                    && TextUtils.equals(channel, ZeroPushItemTable.getSubscribeChannelName(cursor))) {
                count++;
            }
        }
        cursor.close();
        return count;
    }

    private static int pending() {
        // Device-token requests carry no channel, so they are counted with null.
        return rows(ZeroPushHelper.NotifyType.isChannelRegister, CHANNEL) + rows(ZeroPushHelper.NotifyType.isDevTokenRegister, null);
    }

    @Test
    public void requestsStayInTheTableUntilSent() throws Exception {
        ZeroPushHelper helper = ZeroPushHelper.getInstance();
        helper.stopPushingQueue(); // a task an earlier test of this process left behind
        helper.registerDevToken();
        helper.registerChannel("ivan@messenger.example", "ivan@messenger.example", CHANNEL);
        assertEquals(1, rows(ZeroPushHelper.NotifyType.isChannelRegister, CHANNEL));
        assertTrue(rows(ZeroPushHelper.NotifyType.isDevTokenRegister, null) > 0);

        // ZeroPush's host cannot be reached here: the requests fail, so they stay for the next run.
        for (long end = System.currentTimeMillis() + 5000; pending() > 0 && System.currentTimeMillis() < end; Thread.sleep(200)) {
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        }
        // After the failed attempts, the channel row is still there exactly once and is not
        // duplicated.
        assertEquals(1, rows(ZeroPushHelper.NotifyType.isChannelRegister, CHANNEL));
        assertTrue(rows(ZeroPushHelper.NotifyType.isDevTokenRegister, null) > 0);
    }
}
