/*
 * Implements delivery receipts with a map from packet id to sent message. updateOutgoingMessage
 * adds a request to an outgoing one-to-one message and records the message. onPacket is fed every
 * incoming packet: when a received receipt arrives it removes the matching entry and marks that
 * message delivered, and it answers request extensions in chat or normal messages with a receipt.
 * The static block registers the manager and the parser that turns received elements into Receipt
 * objects.
 */
package ru.vl.chat.com.xabber.android.data.message;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import ru.vl.chat.Application;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.connection.ConnectionManager;
import ru.vl.chat.com.xabber.android.data.connection.OnPacketListener;
import ru.vl.chat.org.jivesoftware.smack.packet.Message;

/**
 * Message delivery receipts (XEP-0184): asks for them on outgoing chat messages, marks the message
 * delivered when its receipt comes, and answers the requests of others.
 */
public class ReceiptManager implements OnPacketListener {
    private static final String NAMESPACE = "urn:xmpp:receipts";

    private static final ReceiptManager instance = new ReceiptManager();

    static {
        Application.getInstance().addManager(instance);
        // Only received elements get this parser, so only they arrive as Receipt; a request is
        // only checked for presence.
        ProviderManager.getInstance().addExtensionProvider("received", NAMESPACE, new PacketExtensionProvider() {
            @Override
            public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                Receipt receipt = new Receipt("received", parser.getAttributeValue("", "id"));
                // Moves the parser past the start tag of the empty element.
                parser.next();
                return receipt;
            }
        });
    }

    public static ReceiptManager getInstance() {
        return instance;
    }

    /**
     * Sent messages waiting for their receipt, by packet id.
     */
    private final Map<String, MessageItem> waiting = new HashMap<String, MessageItem>();

    /**
     * Only RegularChat messages ask for a receipt and are remembered. The key must be the packet
     * id the message is sent with, because the returning receipt carries that id.
     */
    public void updateOutgoingMessage(AbstractChat abstractChat, Message message, MessageItem messageItem) {
        if (abstractChat instanceof RegularChat) {
            message.addExtension(new Receipt("request", null));
            synchronized (waiting) {
                waiting.put(message.getPacketID(), messageItem);
            }
        }
    }

    @Override
    public void onPacket(String account, String bareAddress, Packet packet) {
        if (!(packet instanceof Message)) {
            return;
        }
        Message.Type type = ((Message) packet).getType();
        PacketExtension received = packet.getExtension("received", NAMESPACE);
        if (received instanceof Receipt) {
            MessageItem messageItem;
            synchronized (waiting) {
                // Uses remove rather than get, so a repeated receipt for the same id finds nothing
                // and the message is marked only once. An unknown id is ignored.
                messageItem = waiting.remove(((Receipt) received).id);
            }
            if (messageItem != null) {
                messageItem.markAsDelivered();
            }
        }
        // Only chat and normal messages are answered; other message types get no receipt.
        if (packet.getExtension("request", NAMESPACE) != null && (type == Message.Type.chat || type == Message.Type.normal)) {
            // The answer goes to the sender's full from address and carries the incoming packet's
            // id, which is how the sender matches it, as in the removal above.
            org.jivesoftware.smack.packet.Message answer = new org.jivesoftware.smack.packet.Message(packet.getFrom());
            answer.addExtension(new Receipt("received", packet.getPacketID()));
            try {
                ConnectionManager.getInstance().sendPacket(account, answer);
            } catch (NetworkException e) {
            }
        }
    }

    private static class Receipt implements PacketExtension {
        private final String name;
        private final String id;

        Receipt(String name, String id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String getElementName() {
            return name;
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }

        @Override
        public String toXML() {
            // A request renders as <request xmlns='urn:xmpp:receipts'/>, and a receipt for id abc
            // as <received xmlns='urn:xmpp:receipts' id='abc'/>, with the id escaped for XML.
            return "<" + name + " xmlns='" + NAMESPACE + "'" + (id == null ? "" : " id='" + StringUtils.escapeForXML(id) + "'") + "/>";
        }
    }
}
