package ru.vl.chat.com.xabber.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.vl.chat.com.xabber.android.data.account.AccountManager;

/**
 * Listen if user do not use application too long.
 */
public class GoXaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intent contents are ignored; every delivery triggers the switch to XA for the account
        // manager.
        AccountManager.getInstance().goXa();
    }

    /**
     * Creates intent to switch state to XA.
     */
    public static Intent createIntent(Context context) {
        // Explicit intent naming this receiver, so it needs no action or extras to be delivered
        // here.
        return new Intent(context, GoXaReceiver.class);
    }

}
