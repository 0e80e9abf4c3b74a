/*
 * Queues requests to the ZeroPush API and retries them until the server accepts them. There are
 * four kinds of request: device registration, channel subscribe, channel unsubscribe and
 * channel-set replacement. Each public register method adds an item to the in-memory list, writes
 * it to ZeroPushItemTable and posts updateLoop to the handler. updateLoop runs every 60 seconds
 * while items are pending and hands a copy of the pending items to an UpdateTask, which sends them
 * one at a time with a blocking HTTP client. Each success deletes that item's table row, and
 * onLoad rebuilds the list from the table, so unsent requests survive a restart.
 */
package ru.vl.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import ru.vl.chat.com.xabber.android.data.OnLoadListener;

public class ZeroPushHelper implements OnLoadListener {

    public static final String ZeroPushAPIHost = "https://api.zeropush.com";

    private static final ZeroPushHelper instance = new ZeroPushHelper("YOUR_ZEROPUSH_AUTH_TOKEN");

    /**
     * Measured in milliseconds against a task's creationTime.
     */
    private static long MAX_TASK_TIME = 600000; //длинна одной попытки отправки запросов 10 мин
    public static final String TAG = ZeroPushHelper.class.getName();
    private final String authToken;

    private boolean isDevTokenRegistered = false;
    private boolean isSelfChannelRegistered = false;
    private String selfChannelName = "";
    private SyncHttpClient httpClient;

    private String devToken;
    /**
     * Cache of the token saved after registration; an empty string means nothing is cached yet,
     * and getDeviceTokenForVLSAVE then reads preferences.
     */
    private String deviceToken = "";

    private static final long UPDATE_PERIOD = 60000;
    /**
     * The no-argument Handler binds to the looper of the thread that creates this singleton, so
     * updateLoop and onPostExecute both run on that thread.
     */
    private final Handler updateHandler = new Handler();

    private UpdateTask updateTask;

    /**
     * updateLoop replaces this list rather than editing it. Tasks get their own copy, but the item
     * objects are shared, so isCompleted set in the background is visible when updateLoop filters.
     */
    List<ZeroPushNotificationItem> zeroItemList = new ArrayList<>();



    static {
        // Static initializers run in text order, so instance is already built when it is
        // registered here.
        Application.getInstance().addManager(instance);
    }



    public enum NotifyType {
        isDevTokenRegister,
        isChannelRegister,
        isChannelUnregister,
        isChannelSetReplacement;
    }

    /**
     * One queued request, whose fields match a table row. makeRequest picks the request by
     * notifyType alone.
     */
    private class ZeroPushNotificationItem{
        NotifyType notifyType;
        String account;
        String senderJid;
        String subscribechannel;
        boolean isSubscribe;
        boolean isDevTokenRegister;
        boolean isCompleted = false;

        ZeroPushNotificationItem(NotifyType notifyType, String account, String senderJid,
                                 String subscribechannel, boolean isSubscribe, boolean isDevTokenRegister) {
            this.notifyType = notifyType;
            this.account = account;
            this.senderJid = senderJid;
            this.subscribechannel = subscribechannel;
            this.isSubscribe = isSubscribe;
            this.isDevTokenRegister = isDevTokenRegister;

        }

        /**
         * Marks the item completed, and deletes its table row, once the server has accepted its
         * request.
         */
        public void makeRequest(){
            // The token is read before the request, and it is saved only if the request succeeds.
            String devTokenForReg = Application.getInstance().getDevToken();
            if(notifyType == NotifyType.isDevTokenRegister){
                // A token already saved under the current version key counts as registered, so no
                // request is sent.
                if(getDeviceTokenForVLSAVE().isEmpty()){
                    isCompleted = inregisterDevToken();
                    if(isCompleted){
                        setDeviceTokenForVL(devTokenForReg);
                    }
                }else{
                    isCompleted = true;
                }
            }else if(notifyType == NotifyType.isChannelRegister){
                isCompleted = inregisterChannel(subscribechannel);
            }else if(notifyType == NotifyType.isChannelUnregister){
                isCompleted = inunregisterChannel(subscribechannel);
            }else if(notifyType == NotifyType.isChannelSetReplacement){
                isCompleted = inregisterChannelSet(subscribechannel);
            }


            // isCompleted means the server answered a request with a non-empty token with success;
            // a failed item stays in the list and the table for the next run.
            if(isCompleted){
                // The row is found by ordinal, account and channel; for the device-token item the
                // account and channel are null.
                ZeroPushItemTable.getInstance().remove(notifyType.ordinal(),
                        account, subscribechannel);
            }
        }

        public boolean isCompleted() {
            return isCompleted;
        }
    }

    private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        final List<ZeroPushNotificationItem> itemList;
        private long creationTime;

        public UpdateTask(List<ZeroPushNotificationItem> itemList) {
            this.itemList = itemList;

            // updateLoop compares this against MAX_TASK_TIME to spot a task that is stuck.
            this.creationTime = System.currentTimeMillis();
        }

        public long getCreationTime() {
            return creationTime;
        }

        @Override
        protected void onPreExecute() {
        }

        @NotNull
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                for (ZeroPushNotificationItem zeroPushNotificationItem : itemList) {
                    zeroPushNotificationItem.makeRequest();
                }
            } catch (Exception e) {
                // Any exception ends the pass, so items after the failing one are not tried until
                // the next run. A false result also skips the 30-second reschedule, so the regular
                // 60-second post stays in place.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(@NotNull Boolean ok) {
            if (ok) {
                creationTime = 0;
                // Removing the pending post first leaves only one scheduled run of updateLoop.
                updateHandler.removeCallbacks(updateLoop);
                updateHandler.postDelayed(updateLoop, 30000);//ждем 30 секунд и тогда
            }
        }
    }

    public ZeroPushHelper(String zeroPushKey) {
        authToken = zeroPushKey;
    }


    @Override
    public void onLoad() {
        // The list is cleared first, so a second load does not add the rows twice.
        zeroItemList.clear();
        Cursor cursor = ZeroPushItemTable.getInstance().list();
        try {
            Log.e(TAG,"load start");
            if (cursor.moveToFirst()) {
                do {
                    // The table stores the enum ordinal, so reordering or inserting NotifyType
                    // constants changes how stored rows are read back.
                    ZeroPushNotificationItem zeroPushNotificationItem = new ZeroPushNotificationItem(
                            NotifyType.values()[ZeroPushItemTable.getOperationType(cursor)],
                            ZeroPushItemTable.getAccount(cursor),
                            ZeroPushItemTable.getSenderJid(cursor),
                            ZeroPushItemTable.getSubscribeChannelName(cursor),
                            ZeroPushItemTable.isSubscribe(cursor),
                            ZeroPushItemTable.isDevtokenSubscribe(cursor));

                    zeroItemList.add(zeroPushNotificationItem);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            Log.e(TAG,"load end");
        }


        if (zeroItemList.size() > 0) {
            Log.e(TAG,"load start Bkgrnd");
            // startPushingQueue only posts to the handler, so the loop itself still runs on the
            // handler's thread.
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    startPushingQueue();
                }
            });
        }
    }


    public static ZeroPushHelper getInstance() {
        return instance;
    }


    public void startPushingQueue() {
            // Each run of updateLoop posts itself again, so one post starts the periodic loop.
            updateHandler.post(updateLoop);
    }


    public void stopPushingQueue() {
            updateHandler.removeCallbacks(updateLoop);
            if (updateTask != null) {
                // Passing true interrupts the background thread if a request is in progress.
                updateTask.cancel(true);
                updateTask = null;
            }
    }

    /**
     * If no task is running, it drops completed items and starts a task on the rest. If a task has
     * run longer than MAX_TASK_TIME, it cancels that task and restarts. In both cases it runs again after
     * UPDATE_PERIOD.
     */
    private final Runnable updateLoop = new Runnable() {

        @Override
        public void run() {
            // A new pass starts only when no task exists or the last one has finished.
            if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
                List<ZeroPushNotificationItem> listSend = new ArrayList<>();
                for (ZeroPushNotificationItem it: zeroItemList) {
                    if (!it.isCompleted()){
                        listSend.add(it);
                    }
                }
                // Completed items are dropped here, and only the remaining ones are sent again.
                zeroItemList = listSend;

                if(zeroItemList.size() == 0){
                    stopPushingQueue();
                    // Returning before the reschedule at the end ends the loop until the next
                    // startPushingQueue.
                    return;
                }
                updateTask = new UpdateTask(new ArrayList<>(zeroItemList));
                updateTask.execute();
            } else {
                // A task created at time 0 is cancelled at the first run after 600000 ms, for
                // example at 600001, where 0 < 1.
                if (updateTask.getCreationTime() < System.currentTimeMillis() - MAX_TASK_TIME) {//больше 10мин данные не отправляли
                    updateTask.cancel(true);

                    List<ZeroPushNotificationItem> listSend = new ArrayList<>();
                    for (ZeroPushNotificationItem it: zeroItemList) {
                        if (!it.isCompleted()){
                            listSend.add(it);
                        }
                    }
                    zeroItemList = listSend;

                    if(zeroItemList.size() == 0){
                        stopPushingQueue();
                        return;
                    }
                    updateTask = new UpdateTask(new ArrayList<>(zeroItemList));
                    updateTask.execute();

                }
            }
            // Both a normal pass and a pass whose task is still running reach this line and run
            // again 60 seconds later.
            updateHandler.postDelayed(this, UPDATE_PERIOD);
        }


    };

    /**
     * Registers the device for notifications.
     * This method makes a non blocking call to the zeropush server.
     */
    public void registerDevToken() {
        ZeroPushNotificationItem registerDevToken = new ZeroPushNotificationItem(NotifyType.isDevTokenRegister, null, null, null, true, true);
        zeroItemList.add(registerDevToken);

        // The item is written to the table as well, so it is retried after a restart until the
        // server accepts it.
        ZeroPushItemTable.getInstance().write(NotifyType.isDevTokenRegister.ordinal(),
                null,
                null, null, true, true);
        startPushingQueue();
    }

    /**
     * Subscribes the device to the channel that is passed in.
     * This method makes a non blocking call to the zeropush server.
     * @param subscribechannel The channel to subscribe to.
     */
    public void registerChannel(String account, String senderJid, String subscribechannel) {
        ZeroPushNotificationItem registerChannel = new ZeroPushNotificationItem(NotifyType.isChannelRegister, account, senderJid, subscribechannel, true, false);
        zeroItemList.add(registerChannel);

        ZeroPushItemTable.getInstance().write(NotifyType.isChannelRegister.ordinal(), account,
                senderJid, subscribechannel, true, false);

        startPushingQueue();
    }

    /**
     * Unsubscribes the device from the channel that is passed in.
     * This method makes a non blocking call to the zeropush server.
     * @param subscribechannel The channel to unsubscribe from.
     */
    public void unregisterChannel(String account, String senderJid, String subscribechannel) {
        ZeroPushNotificationItem unregisterChannel = new ZeroPushNotificationItem(NotifyType.isChannelUnregister, account, senderJid, subscribechannel, false, false);

        ZeroPushItemTable.getInstance().write(NotifyType.isChannelUnregister.ordinal(), account,
                senderJid,
                subscribechannel, false, false);

        zeroItemList.add(unregisterChannel);

        startPushingQueue();
    }

    /**
     * Sets the device subscriptions to the comma separated list that is passed in.
     * This method makes a non blocking call to the zeropush server.
     * @param subscribechannelSet Comma separated list of channels to subscribe to (i.e. "news,sports,weather").
     */
    public void registerChannelSet(String account, String senderJid, String subscribechannelSet) {

        ZeroPushNotificationItem registerChannelSet = new ZeroPushNotificationItem(NotifyType.isChannelSetReplacement, account, senderJid, subscribechannelSet, true, false);
        zeroItemList.add(registerChannelSet);

        ZeroPushItemTable.getInstance().write(NotifyType.isChannelSetReplacement.ordinal(), account,
                senderJid,
                subscribechannelSet, true, false);

        startPushingQueue();
    }



    /**
     * Registers the device with ZeroPush by making a POST request
     * to the /register endpoint.
     */
    private boolean inregisterDevToken() {
        // Returns true once the server has answered the post with success; false when it fails or
        // there is no device token yet.
        boolean registerOK = true;
        // A one-element array lets the anonymous handler set the flag. SyncHttpClient runs the
        // request on the calling thread, so the handler has run by the time post returns.
        final boolean[] answered = {false};

        AsyncHttpClient client = getHttpClient();

        // The devToken field is refreshed from the application on every attempt.
        devToken = Application.getInstance().getDevToken();

        if(devToken != null && !devToken.isEmpty()){
            RequestParams params = new RequestParams();
            params.put("device_token", devToken);
            params.put("auth_token", authToken);

            String url = String.format("%s/register", ZeroPushHelper.ZeroPushAPIHost);
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    answered[0] = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                }
            };

            client.post(url, params, handler);
            registerOK = answered[0];
        }else { // не зареган в гугле
            registerOK = false;
        }
        return registerOK;
    }

    private boolean inregisterSelfChannel(final String selfChannel){
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                inregisterChannel(selfChannel);
                isSelfChannelRegistered = true;
                selfChannelName = selfChannel;
            }
        });
        // Returns true at once, before the background subscription has run.
        return  true;
    }

    /**
     * @param subscribechannel Specifies the channel that you wish to subscribe to. Optional.
     */
    private boolean inregisterChannel(String subscribechannel) {
        boolean subscribeOK = false;
        final boolean[] answered = {false};

        AsyncHttpClient client = getHttpClient();

        devToken = Application.getInstance().getDevToken();
        // Without a device token nothing is sent and false is returned, so the item stays pending.
        if(!devToken.isEmpty()){
            RequestParams params = new RequestParams();
            params.put("device_token", devToken);
            params.put("auth_token", authToken);
            // With no channel, only the token and auth parameters are posted.
            if (subscribechannel != null) {
                params.put("channel", subscribechannel);
            }

            String url = String.format("%s/subscribe", ZeroPushHelper.ZeroPushAPIHost);

            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    answered[0] = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                }
            };

            client.post(url, params, handler);

            subscribeOK = answered[0];
        }

        return subscribeOK;
    }

    /**
     * @param subscribechannelSet Specifies the channels that you wish to subscribe to. Optional.
     */
    private boolean inregisterChannelSet(String subscribechannelSet) {
        boolean subscribeOK = false;
        final boolean[] answered = {false};

        AsyncHttpClient client = getHttpClient();

        devToken = Application.getInstance().getDevToken();
        if(!devToken.isEmpty()){
            RequestParams params = new RequestParams();
            params.put("auth_token", authToken);
            if (subscribechannelSet != null) {
                params.put("channel_list", subscribechannelSet);
            }

            // The device token goes in the URL path rather than in the parameters.
            String url = String.format("%s/devices/%s", ZeroPushHelper.ZeroPushAPIHost, devToken);

            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    answered[0] = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                }
            };

            // A PUT with channel_list sets the device's whole channel list, which is why this
            // serves the set-replacement item.
            client.put(url, params, handler);

            subscribeOK = answered[0];
        }

        return subscribeOK;
    }

    /**
     * @param subscribechannel Specifies the channel that you wish to unsubscribe from.
     */
    private boolean inunregisterChannel(String subscribechannel) {
        boolean subscribeOK = false;
        final boolean[] answered = {false};
        AsyncHttpClient client = getHttpClient();

        devToken = Application.getInstance().getDevToken();
        if(!devToken.isEmpty()){
            RequestParams params = new RequestParams();
            params.put("device_token", devToken);
            params.put("auth_token", authToken);
            if (subscribechannel != null) {
                params.put("channel", subscribechannel);
            }

            String url = String.format("%s/unsubscribe", ZeroPushHelper.ZeroPushAPIHost);

            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    answered[0] = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                }
            };

            client.post(url, params, handler);

            subscribeOK = answered[0];
        }

        return subscribeOK;
    }

    /**
     * The client is created on first use and then reused for every request.
     */
    private SyncHttpClient getHttpClient() {
        if (this.httpClient != null) return this.httpClient;
        this.httpClient = new SyncHttpClient();
        return this.httpClient;
    }

    //region Device token management

    /**
     * The device token saved after a successful registration, read from preferences if not yet cached.
     */
    public String getDeviceTokenForVLSAVE() {
        if(deviceToken != null && !deviceToken.isEmpty()){
            return deviceToken;
        }else{
            SharedPreferences preferences = Application.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // An empty string is returned when nothing has been saved under the current key.
            deviceToken = preferences.getString(getDeviceTokenKey(), "");
            return deviceToken;
        }
    }

    /**
     * Caches the device token and saves it to preferences.
     * @param deviceToken Device token.
     */
    private void setDeviceTokenForVL(String deviceToken) {

        if(deviceToken != null){
            this.deviceToken = deviceToken;

            SharedPreferences preferences = Application.getInstance().getSharedPreferences(TAG,Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(this.getDeviceTokenKey(), deviceToken);
            // commit writes synchronously before returning.
            editor.commit();
        }
    }



    private String getDeviceTokenKey() {
        Context context = Application.getInstance().getApplicationContext();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The key includes versionCode, for example "ru.vl.push.deviceToken:12" for version
            // 12. After an app update the old key no longer matches, so registration runs again.
            return String.format("ru.vl.push.deviceToken:%s", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    //endregion
}
