// Stands in for the ZeroPush SDK's push receiver (com.zeropush.sdk.ZeroPushBroadcastReceiver).
package com.zeropush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class ZeroPushBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        onPushReceived(context, intent, extras != null ? extras : new Bundle());
    }

    public abstract void onPushReceived(Context context, Intent intent, Bundle extras);
}
