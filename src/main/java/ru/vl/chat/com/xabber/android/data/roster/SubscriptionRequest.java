/*
 * An entity for a pending presence subscription request, identified only by the account and the
 * requesting user.
 */
package ru.vl.chat.com.xabber.android.data.roster;

import ru.vl.chat.com.xabber.android.data.entity.BaseEntity;

/**
 * A contact's request to subscribe to the account's presence, waiting for an answer.
 */
public class SubscriptionRequest extends BaseEntity {
    public SubscriptionRequest(String account, String user) {
        super(account, user);
    }
}
