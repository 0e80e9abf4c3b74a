package ru.vl.chat.com.xabber.android.ui.helper;

import android.widget.ImageView;

import ru.vl.chat.Application;
import ru.vl.chat.com.xabber.android.data.roster.AbstractContact;

public abstract class AbstractAvatarInflaterHelper {
    /*
     * Method to get inflater for avatars
     * (In case applications supports contacts - AvatarInflaterHelper will be returned,
     * otherwise - DummyAvatarInflaterHelper)
     */
    public static AbstractAvatarInflaterHelper createAbstractContactInflaterHelper() {
        // Picks the helper on each call from whether the application supports contacts; without
        // that support callers get a helper that does nothing.
        return Application.getInstance().isContactsSupported() ? new AvatarInflaterHelper() : new DummyAvatarInflaterHelper();
    }

    abstract public void updateAvatar(ImageView avatar,AbstractContact abstractContact);
}
