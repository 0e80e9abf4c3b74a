/*
 * Posts Android notifications for new messages and room invitations. Each notice is keyed by a
 * string: account/user for a chat and invite/account/user for an invitation. The key's hashCode is
 * both the notification id and the PendingIntent request code, so a later notice for the same key
 * replaces the earlier one. The counts map holds the number of new messages per chat key;
 * onMessageNotification raises it, and removeMessageNotification clears it along with the notice.
 */
package ru.vl.chat.com.xabber.android.data.notification;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomInvite;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageItem;
import ru.vl.chat.com.xabber.android.ui.ChatViewer;
import ru.vl.chat.com.xabber.android.ui.fragments.MUCEditorTextFragment;

/**
 * One Android notification per chat, counting its new messages, and one per room invitation.
 */
public class NotificationManager {
    private static final String CHANNEL = "messages";

    private static final NotificationManager instance = new NotificationManager();

    public static NotificationManager getInstance() {
        return instance;
    }

    private final Map<String, Integer> counts = new HashMap<String, Integer>();

    /**
     * From API 26 a notice needs a channel. The channel is created on every call, and Android
     * leaves an existing channel's settings as they are.
     */
    private android.app.NotificationManager system() {
        Context context = Application.getInstance();
        android.app.NotificationManager manager = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
                    android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

    private void notify(String key, String title, String text, int number, Intent intent) {
        Context context = Application.getInstance();
        // FLAG_UPDATE_CURRENT puts the new intent's extras into an existing PendingIntent with the
        // same request code, so a tap opens what the latest notice points to.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, key.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notice when it is tapped, but that does not clear its count in
        // the map.
        system().notify(key.hashCode(), new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(text)
                .setTicker(title + ": " + text).setNumber(number).setAutoCancel(true)
                .setContentIntent(pendingIntent).build());
    }

    /**
     * With addNotification the chat's count grows and its notice shows the message. A tap opens the
     * chat, or the app when there is no chat of one of the user's accounts (a broadcast).
     */
    public void onMessageNotification(MessageItem messageItem, boolean addNotification, boolean fromPush) {
        if (!addNotification) {
            return;
        }
        // A room push names no chat when the account holds none for that room.
        AbstractChat chat = messageItem.getChat();
        String account = chat == null ? null : chat.getAccount();
        String user = chat == null ? null : chat.getUser();
        // With no chat the key is "null/null", so all such pushes share one notice and one count.
        String key = account + "/" + user;
        int count;
        // The read and the write happen under one lock, so two messages arriving together each add
        // one. getNotificationMessageCount takes the same lock again, which Java's reentrant
        // monitors allow.
        synchronized (counts) {
            count = getNotificationMessageCount(account, user) + 1;
            counts.put(key, count);
        }
        Context context = Application.getInstance();
        // An account that AccountManager does not know gets the app's launch intent instead of a
        // chat screen.
        Intent intent = AccountManager.getInstance().getAccount(account) == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : ChatViewer.createIntent(context, account, user);
        String title = chat instanceof RoomChat ? ((RoomChat) chat).getPublicNameForDisplay()
                : user == null ? context.getString(R.string.app_name) : user;
        // Empty text with a photo shows the photo URL. Empty text with no photo shows the empty
        // text as it is.
        String text = messageItem.getText().length() > 0 || messageItem.getPhotoUrl() == null
                ? messageItem.getText() : messageItem.getPhotoUrl();
        notify(key, title, text, count, intent);
    }

    /**
     * Returns zero for a chat with no message counted since its last removal.
     */
    public int getNotificationMessageCount(String account, String user) {
        synchronized (counts) {
            Integer count = counts.get(account + "/" + user);
            return count == null ? 0 : count;
        }
    }

    public void removeMessageNotification(String account, String user) {
        String key = account + "/" + user;
        synchronized (counts) {
            counts.remove(key);
        }
        // Cancelling an id that has no notice does nothing.
        system().cancel(key.hashCode());
    }

    /**
     * A tap opens the room editor asking to accept or decline.
     */
    public void onInvite(RoomInvite roomInvite) {
        Context context = Application.getInstance();
        // The invite/ prefix keeps invitation notices apart from chat notices for the same room.
        // The number is 1 because each invitation has its own notice, and the text is the inviter,
        // followed by ": " and the reason when one is given.
        notify("invite/" + roomInvite.getAccount() + "/" + roomInvite.getUser(), roomInvite.getUser(),
                roomInvite.getInviter() + (roomInvite.getReason() == null ? "" : ": " + roomInvite.getReason()), 1,
                MUCEditorTextFragment.createInviteIntent(context, roomInvite.getAccount(), roomInvite.getUser()));
    }

    public void removeInvite(RoomInvite roomInvite) {
        // A null invite is ignored.
        if (roomInvite != null) {
            system().cancel(("invite/" + roomInvite.getAccount() + "/" + roomInvite.getUser()).hashCode());
        }
    }
}
