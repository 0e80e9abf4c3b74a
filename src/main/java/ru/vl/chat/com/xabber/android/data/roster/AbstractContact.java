/*
 * Base of contact entities: a BaseEntity with a display name that is set once and an avatar colour
 * index that stays null until a subclass sets it.
 */
package ru.vl.chat.com.xabber.android.data.roster;

import ru.vl.chat.com.xabber.android.data.entity.BaseEntity;

/**
 * A contact of an account, with its name and avatar colour (an index for ImageUtils.getAvatarColor).
 */
public class AbstractContact extends BaseEntity {
    protected final String name;
    protected Long avatarColorId;

    public AbstractContact(String account, String user, String name) {
        super(account, user);
        this.name = name;
    }

    public Long getAvatarColorId() {
        return avatarColorId;
    }
}
