/*
 * Roster contact that adds a subscription level to the base contact and can pick a random avatar
 * colour.
 */
package ru.vl.chat.com.xabber.android.data.roster;

import java.util.Random;

import ru.vl.chat.util.ImageUtils;

/**
 * A roster entry. Subscribe value: 0 none, 1 one way, 2 both.
 */
public class RosterContact extends AbstractContact {
    private int subscribeValue;

    public RosterContact(String account, String user, String name) {
        super(account, user, name);
    }

    public void generateAvatarColorId() {
        // Picks uniformly from 0 to ImageUtils.sizeOfColors - 1 with a new Random on each call, so
        // the colour can differ from run to run.
        avatarColorId = (long) new Random().nextInt(ImageUtils.sizeOfColors);
    }

    public void setSubscribed(boolean subscribed) {
        // Only the two ends are set here: true gives 2 and false gives 0. The value 1 is reachable
        // only through setSubscribeValue, which only this package can call.
        subscribeValue = subscribed ? 2 : 0;
    }

    void setSubscribeValue(int subscribeValue) {
        this.subscribeValue = subscribeValue;
    }

    public int getSubscribeValue() {
        return subscribeValue;
    }
}
