/*
 * Callback given, in one collection, the account-and-user entities whose contact data changed.
 */
package ru.vl.chat.com.xabber.android.data.roster;

import java.util.Collection;

import ru.vl.chat.com.xabber.android.data.entity.BaseEntity;

public interface OnContactChangedListener {
    void onContactsChanged(Collection<BaseEntity> entities);
}
