/*
 * Checked exception carrying only a string resource id; Application.onError shows that id as a
 * long Toast.
 */
package ru.vl.chat.com.xabber.android.data;

/**
 * A failure to show to the user as the given string resource.
 */
public class NetworkException extends Exception {

    private final int resourceId;

    public NetworkException(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
