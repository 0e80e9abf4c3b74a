/*
 * Builds a headline message to the user, adds an attention extension and sends it through
 * ConnectionManager.
 */
package ru.vl.chat.com.xabber.android.data.extension.attention;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.AttentionExtension;

import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.connection.ConnectionManager;

/**
 * Calls the contact's attention (XEP-0224).
 */
public class AttentionManager {

    private static final AttentionManager instance = new AttentionManager();

    public static AttentionManager getInstance() {
        return instance;
    }

    public void sendAttention(String account, String user) throws NetworkException {
        Message message = new Message(user, Message.Type.headline);
        message.addExtension(new AttentionExtension());
        // Throws NetworkException when the account is unknown or not logged in, and nothing is
        // sent.
        ConnectionManager.getInstance().sendPacket(account, message);
    }
}
