/*
 * Colours an avatar view from the contact's avatar colour id: one ImageUtils variant for the
 * background, the other as the image's colour filter.
 */
package ru.vl.chat.com.xabber.android.ui.helper;

import android.widget.ImageView;

import ru.vl.chat.com.xabber.android.data.roster.AbstractContact;
import ru.vl.chat.util.ImageUtils;

/**
 * Paints the avatar in the contact's colour.
 */
public class AvatarInflaterHelper extends AbstractAvatarInflaterHelper {

    @Override
    public void updateAvatar(ImageView avatar, AbstractContact abstractContact) {
        avatar.setBackgroundColor(ImageUtils.getAvatarColor(abstractContact.getAvatarColorId(), true));
        avatar.setColorFilter(ImageUtils.getAvatarColor(abstractContact.getAvatarColorId(), false));
    }
}
