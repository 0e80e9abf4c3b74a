/*
 * Remembers, per chat, the last state it sent, so onComposing sends only when the state changes.
 * Outgoing messages of regular chats carry active themselves. Other kinds of chat, rooms among
 * them, get no states at all.
 */
package ru.vl.chat.com.xabber.android.data.extension.cs;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

import java.util.HashMap;
import java.util.Map;

import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.connection.ConnectionManager;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.data.message.RegularChat;
import ru.vl.chat.org.jivesoftware.smack.packet.Message;

/**
 * Chat states (XEP-0085) of regular chats: composing while text is typed, active otherwise. A state
 * is sent only when it changes.
 */
public class ChatStateManager {

    private static final ChatStateManager instance = new ChatStateManager();

    public static ChatStateManager getInstance() {
        return instance;
    }

    /**
     * Last state sent per chat. A missing entry counts as none sent, so the first state always
     * goes out.
     */
    private final Map<AbstractChat, ChatState> sent = new HashMap<AbstractChat, ChatState>();

    public void updateOutgoingMessage(AbstractChat chat, Message message) {
        if (chat instanceof RegularChat) {
            message.addExtension(new ChatStateExtension(ChatState.active));
            // Recording active here means that clearing the input after sending sends nothing
            // more.
            sent.put(chat, ChatState.active);
        }
    }

    public void onComposing(String account, String user, CharSequence text) {
        AbstractChat chat = MessageManager.getInstance().getChat(account, user);
        // Example: typing "h" sends composing, "hi" then sends nothing, and clearing to "" sends
        // active.
        ChatState state = text.length() > 0 ? ChatState.composing : ChatState.active;
        // instanceof is false for null, so an unknown chat is skipped as well.
        if (!(chat instanceof RegularChat) || state == sent.get(chat)) {
            return;
        }
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
                chat.getTo(), org.jivesoftware.smack.packet.Message.Type.chat);
        message.addExtension(new ChatStateExtension(state));
        try {
            ConnectionManager.getInstance().sendPacket(account, message);
            // Recorded only after a successful send, so a state that failed while offline is sent
            // again on the next change of text.
            sent.put(chat, state);
        } catch (NetworkException e) {
        }
    }
}
