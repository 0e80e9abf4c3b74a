/*
 * Sets up process-wide state when the app starts. It creates a main-thread Handler, a
 * Looper-backed image thread and a single background worker. It then loads each class in MANAGERS
 * so that class can register itself through addManager, and calls onLoad on every registered
 * OnLoadListener. Next it starts the location controller and either creates the common account (no
 * accounts stored) or connects every stored account. Last, it fetches the push token on the worker
 * and hands it to ZeroPushHelper. Other code reaches this object through getInstance to find
 * managers, to keep UI listeners per interface and to move work between threads.
 */
package ru.vl.chat;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.jivesoftware.smack.provider.ProviderManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.OnLoadListener;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.service.UpdateRoomsAsync;
import ru.vl.chat.map.location.DeviceLocationController;
import ru.vl.chat.org.jivesoftware.smackx.packet.DiscoverItems;
import ru.vl.chat.org.jivesoftware.smackx.provider.DiscoverItemsProvider;

/**
 * Loads the managers (each registers itself in a static block), then their data, then connects
 * the accounts. While the user has no account of their own the app signs in as the common one.
 */
public class Application extends android.app.Application {

    /**
     * Log tag used for this class's background-task, push and event messages.
     */
    public static final String TAG = "VLChat";

    /**
     * Name of the account that onCreate adds when no account is stored yet.
     */
    public static String commonJabberAccountName = "vlchat_common";
    public static String commonJabberAccountNameJID = "vlchat_common@messenger.example";
    private static final String COMMON_ACCOUNT_PASSWORD = "vlchat_common";
    /**
     * Sender id passed to GoogleCloudMessaging.register in getDevToken.
     */
    private static final String GCM_SENDER_ID = "vlchat";

    public static boolean isInDevMode = false;
    public static boolean isAdminModeEnable = false;

    /**
     * Category and action labels that callers pass to reportEvent, which only writes them to the
     * log.
     */
    public static String analytics_category_button = "button";
    public static String analytics_action_create_photo = "create_photo";
    public static String analytics_action_send_message = "send_message";

    /**
     * Loaded in this order before the database is first opened.
     */
    private static final String[] MANAGERS = {
            "ru.vl.chat.com.xabber.android.data.DatabaseManager",
            "ru.vl.chat.com.xabber.android.data.account.AccountTable",
            "ru.vl.chat.com.xabber.android.data.account.AccountManager",
            "ru.vl.chat.com.xabber.android.data.connection.ConnectionManager",
            "ru.vl.chat.com.xabber.android.data.message.MessageTable",
            "ru.vl.chat.com.xabber.android.data.extension.muc.RoomTable",
            "ru.vl.chat.com.xabber.android.data.message.MessageManager",
            "ru.vl.chat.com.xabber.android.data.message.chat.ChatManager",
            "ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager",
            "ru.vl.chat.com.xabber.android.data.roster.RosterManager",
            "ru.vl.chat.com.xabber.android.data.roster.PresenceManager",
            "ru.vl.chat.com.xabber.android.data.notification.NotificationManager",
            "ru.vl.chat.com.xabber.android.data.message.ReceiptManager",
            "ru.vl.chat.com.xabber.android.data.extension.cs.ChatStateManager",
            "ru.vl.chat.com.xabber.android.data.extension.archive.MessageArchiveManager",
            "ru.vl.chat.com.xabber.android.data.extension.attention.AttentionManager",
            "ru.vl.chat.ZeroPushItemTable",
            "ru.vl.chat.ZeroPushHelper",
    };

    /**
     * Set first thing in onCreate, because manager static blocks and constructors
     * (DatabaseManager's among them) call getInstance while they load; it is null before then.
     */
    private static Application instance;

    /**
     * Static, as the managers' static blocks run once per process.
     */
    private static final List<Object> registeredManagers = new ArrayList<Object>();

    /**
     * Listeners keyed by the interface they were registered under. Adding the same listener twice
     * stores it twice, so it is returned twice.
     */
    private final Map<Class<?>, List<Object>> uiListeners = new HashMap<Class<?>, List<Object>>();
    /**
     * One thread, so tasks run one at a time in the order they were submitted; UploadChatImage
     * relies on this to write after earlier queued work.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main Looper; used by runOnUiThread and handed to UpdateRoomsAsync for its
     * reposting.
     */
    private Handler handler;
    /**
     * Bound to the "ImageLoading" HandlerThread created in onCreate; its tasks run one after
     * another on that thread.
     */
    private Handler imageHandler;
    private DeviceLocationController deviceLocationController;
    /**
     * Cached push token, filled by getDevToken.
     */
    private String devToken;
    /**
     * Replaced as a whole by fillRoomList, never changed in place here.
     */
    private List<RoomChat> roomList = new ArrayList<RoomChat>();
    /**
     * The last task started; checked so that two room updates never run at once.
     */
    private UpdateRoomsAsync updateRoomsTask;

    /**
     * Runs UpdateRoomsAsync (which posts this again a minute after it ends) while an account
     * exists; a run that finds a task still working leaves the posting to that task.
     */
    public Runnable startUpdateRoomsAsync = new Runnable() {
        @Override
        public void run() {
            // Drops any pending post of this runnable, so a direct run and a scheduled one do not
            // both fire.
            handler.removeCallbacks(this);
            Collection<String> accounts = AccountManager.getInstance().getAccounts();
            // Skips when there is no account, or when the previous task is still PENDING or
            // RUNNING.
            if (accounts.isEmpty()
                    || (updateRoomsTask != null && updateRoomsTask.getStatus() != AsyncTask.Status.FINISHED)) {
                return;
            }
            // Only the first account in the collection's iteration order is used for room updates.
            String account = accounts.iterator().next();
            // The conference service host is derived from the account's connection host, for
            // example host "example.org" gives "conference.example.org".
            updateRoomsTask = new UpdateRoomsAsync(account, "conference."
                    + AccountManager.getInstance().getAccount(account).getConnectionSettings().getHost(), handler, null);
            updateRoomsTask.execute();
        }
    };

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        // Created here rather than in the field initializer, so it exists before any manager loads
        // and posts to it.
        handler = new Handler(Looper.getMainLooper());
        HandlerThread imageThread = new HandlerThread("ImageLoading");
        imageThread.start();
        imageHandler = new Handler(imageThread.getLooper());
        // Registers the parser for disco-items "query" replies in DiscoverItems.NAMESPACE, so such
        // IQ replies arrive as DiscoverItems objects.
        ProviderManager.getInstance().addIQProvider("query", DiscoverItems.NAMESPACE, new DiscoverItemsProvider());

        // Class.forName runs each class's static initializer in MANAGERS order, so DatabaseManager
        // exists before the tables that add themselves to it. A missing class stops the app with a
        // RuntimeException.
        for (String name : MANAGERS) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs in registration order, which follows MANAGERS because each class registers itself
        // while it loads.
        for (OnLoadListener listener : getManagers(OnLoadListener.class)) {
            listener.onLoad();
        }

        // Started before the accounts connect, so the location is available to the code that
        // follows.
        deviceLocationController = new DeviceLocationController(this);
        deviceLocationController.start();

        AccountManager accountManager = AccountManager.getInstance();
        // First start: the common account is created with the first available account type; a
        // NetworkException is shown as a Toast through onError.
        if (accountManager.getAccounts().isEmpty()) {
            try {
                accountManager.addAccount(commonJabberAccountName, COMMON_ACCOUNT_PASSWORD,
                        accountManager.getAccountTypes().get(0), false, true);
            } catch (NetworkException e) {
                onError(e);
            }
        } else {
            // Otherwise every stored account starts its own connection.
            for (String account : accountManager.getAccounts()) {
                accountManager.getAccount(account).getConnectionThread().connect();
            }
        }

        // getDevToken blocks on the network, so it runs on the worker. registerDevToken follows in
        // the same task, so the fetch has finished, or failed leaving the token null, before
        // registerDevToken runs.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                getDevToken();
                ZeroPushHelper.getInstance().registerDevToken();
            }
        });
    }

    /**
     * Called from the managers' static blocks; it appends without checking for duplicates.
     */
    public void addManager(Object manager) {
        registeredManagers.add(manager);
    }

    /**
     * Returns a new list of the managers that are instances of cls, in registration order; the
     * list is empty when none match.
     */
    public <T> Collection<T> getManagers(Class<T> cls) {
        List<T> managers = new ArrayList<T>();
        for (Object manager : registeredManagers) {
            if (cls.isInstance(manager)) {
                managers.add(cls.cast(manager));
            }
        }
        return managers;
    }

    /**
     * Creates the list for cls on first use, then appends.
     */
    public <T> void addUIListener(Class<T> cls, T listener) {
        if (!uiListeners.containsKey(cls)) {
            uiListeners.put(cls, new ArrayList<Object>());
        }
        uiListeners.get(cls).add(listener);
    }

    /**
     * Removes the first equal occurrence only; an unknown class or listener is ignored.
     */
    public <T> void removeUIListener(Class<T> cls, T listener) {
        if (uiListeners.containsKey(cls)) {
            uiListeners.get(cls).remove(listener);
        }
    }

    /**
     * A copy, so listeners may remove themselves while it is walked.
     */
    public <T> Collection<T> getUIListeners(Class<T> cls) {
        List<T> listeners = new ArrayList<T>();
        if (uiListeners.containsKey(cls)) {
            for (Object listener : uiListeners.get(cls)) {
                listeners.add(cls.cast(listener));
            }
        }
        return listeners;
    }

    /**
     * An Exception from the task is logged under TAG, and the worker goes on to the next task;
     * Errors are not caught.
     */
    public void runInBackground(final Runnable runnable) {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    Log.e(TAG, "background task failed", e);
                }
            }
        });
    }

    /**
     * On a thread with a Looper, so its work may show a Toast.
     */
    public void runImageLoadingInBackground(Runnable runnable) {
        // Tasks run one after another on the "ImageLoading" thread, apart from the background
        // worker.
        imageHandler.post(runnable);
    }

    /**
     * Always posts, even from the main thread, so the runnable runs later and never inside the
     * caller.
     */
    public void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Callable from any thread: the long Toast with the string resource is shown on the main
     * thread.
     */
    public void onError(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Application.this, resourceId, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onError(NetworkException networkException) {
        // Shows the resource id carried by the exception.
        onError(networkException.getResourceId());
    }

    public static void logError(String tag, String message) {
        // String.valueOf makes a null message print as "null".
        Log.e(tag, String.valueOf(message));
    }

    public boolean isContactsSupported() {
        // True only when the caller or this process holds READ_CONTACTS.
        return checkCallingOrSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The push token; null while it cannot be had (asked again on the next call).
     */
    public String getDevToken() {
        if (devToken == null) {
            try {
                // register blocks while it contacts the service, which is why onCreate calls this
                // method on the background worker.
                devToken = GoogleCloudMessaging.getInstance(this).register(GCM_SENDER_ID);
            } catch (IOException e) {
                Log.e(TAG, "push registration failed", e);
            }
        }
        return devToken;
    }

    /**
     * Returns the current list itself, not a copy; after a later fillRoomList, earlier callers
     * still hold the old list.
     */
    public List<RoomChat> getRoomList() {
        return roomList;
    }

    public void fillRoomList(List<RoomChat> roomList) {
        // Copies the list, so later changes to the caller's list do not show here.
        this.roomList = new ArrayList<RoomChat>(roomList);
    }

    public DeviceLocationController getDeviceLocationController() {
        return deviceLocationController;
    }

    public void reportEvent(String category, String action, String label, long value) {
        Log.i(TAG, "event " + category + " " + action + " " + label + " " + value);
    }

    public void reportActivity(String activityName, Activity activity) {
        // Writes only the name to the log.
        Log.i(TAG, "activity " + activityName);
    }
}
