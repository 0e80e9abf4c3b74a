/*
 * Holds an invitation that does not change after construction. The base entity keeps the account
 * and uses the room address as its user, and inviter and reason are stored as given, with no null
 * check.
 */
package ru.vl.chat.com.xabber.android.data.extension.muc;

import ru.vl.chat.com.xabber.android.data.entity.BaseEntity;

/**
 * Invitation to a room (the user of this entity) received by an account.
 */
public class RoomInvite extends BaseEntity {
    private final String inviter;
    private final String reason;

    public RoomInvite(String account, String room, String inviter, String reason) {
        super(account, room);
        this.inviter = inviter;
        this.reason = reason;
    }

    public String getInviter() {
        return inviter;
    }

    public String getReason() {
        return reason;
    }
}
