/*
 * Base activity that counts started screens across the app in static state. The first start
 * cancels the pending alarm, and the last stop schedules GoXaReceiver's broadcast XA_DELAY later.
 * When switching screens, the new screen's onStart runs before the old one's onStop, so the count
 * goes 1, 2, 1 and nothing is scheduled.
 */
package ru.vl.chat.com.xabber.android.ui.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import ru.vl.chat.com.xabber.android.receiver.GoXaReceiver;

/**
 * Base of the app's screens. When the last visible screen stops, GoXaReceiver is scheduled to set
 * the accounts extended away after XA_DELAY; a screen coming back cancels it.
 */
public abstract class ManagedActivity extends AppCompatActivity {

    /**
     * 15 minutes in milliseconds, that is 900000.
     */
    private static final long XA_DELAY = 15 * 60 * 1000;

    /**
     * Started screens of the running application (counted afresh for a new one).
     */
    private static Object application;
    private static int startedCount = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // A different Application object restarts the count from zero.
        if (application != getApplication()) {
            application = getApplication();
            startedCount = 0;
        }
        if (startedCount++ == 0)
            getAlarmManager().cancel(getGoXaIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--startedCount == 0)
            getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + XA_DELAY, getGoXaIntent());
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent getGoXaIntent() {
        // The request code and the intent are the same every time, so the PendingIntent that
        // onStop sets is the one that onStart cancels.
        return PendingIntent.getBroadcast(getApplicationContext(), 0, GoXaReceiver.createIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
