/*
 * Static getters over the default shared preferences, each with its own default for an unset key.
 * Nothing is cached, so every call reads the current stored value.
 */
package ru.vl.chat.com.xabber.android.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.vl.chat.Application;

/**
 * The user's settings, read from the default shared preferences (PreferenceEditor writes them
 * under these keys).
 */
public class SettingsManager {

    public static final String PUSH_NOTIFICATION = "push_notification";
    public static final String SAVE_TO_GALLERY = "save_to_gallery";
    public static final String EVENTS_MESSAGE = "events_message";
    public static final String CHATS_DOWNLOAD_PHOTOS = "chats_download_photos";
    public static final String CHATS_HIDE_KEYBOARD = "chats_hide_keyboard";
    public static final String CHATS_SEND_BY_ENTER = "chats_send_by_enter";
    public static final String KEEP_SCREEN_BLOCKED = "keep_screen_blocked";
    /**
     * Where the client dials; empty means the account's own domain.
     */
    public static final String CONNECTION_HOST = "connection_host";
    /**
     * Key of the photo upload address read by uploadUrl.
     */
    public static final String UPLOAD_URL = "upload_url";

    /**
     * Choices stored by name; the getters below turn each stored name back into its constant.
     */
    public enum EventsMessage {none, chat, chatAndMuc}

    public enum ChatsDownloadPhotos {always, WiFI, never}

    public enum ChatsHideKeyboard {always, landscape, never}

    private static SharedPreferences preferences() {
        // Needs the Application to exist, since it uses its context.
        return PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
    }

    public static boolean isPushNotificationEnabled() {
        // On unless the user turned it off.
        return preferences().getBoolean(PUSH_NOTIFICATION, true);
    }

    public static boolean saveToGalleryEnabled() {
        return preferences().getBoolean(SAVE_TO_GALLERY, false);
    }

    public static EventsMessage eventsMessage() {
        // The stored text must be exactly a constant name, because valueOf throws
        // IllegalArgumentException for any other; chatAndMuc is used when the key is unset.
        return EventsMessage.valueOf(preferences().getString(EVENTS_MESSAGE, EventsMessage.chatAndMuc.name()));
    }

    public static ChatsDownloadPhotos chatsDownloadPhotos() {
        // Defaults to always when the key is unset.
        return ChatsDownloadPhotos.valueOf(preferences().getString(CHATS_DOWNLOAD_PHOTOS, ChatsDownloadPhotos.always.name()));
    }

    public static ChatsHideKeyboard chatsHideKeyboard() {
        // Defaults to landscape when the key is unset.
        return ChatsHideKeyboard.valueOf(preferences().getString(CHATS_HIDE_KEYBOARD, ChatsHideKeyboard.landscape.name()));
    }

    public static boolean chatsSendByEnter() {
        return preferences().getBoolean(CHATS_SEND_BY_ENTER, false);
    }

    public static boolean getKeepScreenBlocked() {
        return preferences().getBoolean(KEEP_SCREEN_BLOCKED, false);
    }

    public static String connectionHost() {
        // Defaults to the empty string.
        return preferences().getString(CONNECTION_HOST, "");
    }

    public static String uploadUrl() {
        // Falls back to a fixed address when the key is unset.
        return preferences().getString(UPLOAD_URL, "https://chat.example/upload");
    }
}
