package ru.vl.chat.com.xabber.android.ui.helper;

import android.widget.ImageView;

import ru.vl.chat.com.xabber.android.data.roster.AbstractContact;

/*
 * Dummy inflater used when application shouldn't support contacts
 */
public class DummyAvatarInflaterHelper extends AbstractAvatarInflaterHelper {

    /**
     * Leaves the avatar view untouched, so it keeps whatever image it already shows.
     */
    @Override
    public void updateAvatar(ImageView imageView, AbstractContact abstractContact) {}
}
