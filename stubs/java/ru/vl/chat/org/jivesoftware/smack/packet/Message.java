// Stands in for Smack's Message (project copy with photo and place; hands on to Smack 3.2.1).
package ru.vl.chat.org.jivesoftware.smack.packet;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

public class Message extends Packet {

    public static final String ELEMENT = "vl";
    public static final String NAMESPACE = "urn:ru.vl.chat:message";

    public enum Type {normal, chat, groupchat, headline, error}

    private Type type = Type.normal;
    private String body;
    private String thread;
    private String subject;
    private String photoUrl;
    private String photoPath;
    private GeoPoint geoPoint;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    /**
     * Written as Smack writes a message; photo URL and place go in a child element of NAMESPACE.
     */
    @Override
    public String toXML() {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(getTo(),
                org.jivesoftware.smack.packet.Message.Type.valueOf(type.name()));
        message.setPacketID(getPacketID());
        message.setFrom(getFrom());
        message.setError(getError());
        message.setSubject(subject);
        message.setBody(body);
        message.setThread(thread);
        for (PacketExtension extension : getExtensions()) {
            message.addExtension(extension);
        }
        if (photoUrl != null || geoPoint != null) {
            DefaultPacketExtension vl = new DefaultPacketExtension(ELEMENT, NAMESPACE);
            if (photoUrl != null) {
                vl.setValue("photo", StringUtils.escapeForXML(photoUrl));
            }
            if (geoPoint != null) {
                vl.setValue("lat", String.valueOf(geoPoint.getLatitudeE6() / 1E6));
                vl.setValue("lon", String.valueOf(geoPoint.getLongitudeE6() / 1E6));
            }
            message.addExtension(vl);
        }
        return message.toXML();
    }

    public static Message from(org.jivesoftware.smack.packet.Message incoming) {
        Message message = new Message();
        message.setPacketID(incoming.getPacketID());
        message.setTo(incoming.getTo());
        message.setFrom(incoming.getFrom());
        message.setError(incoming.getError());
        message.type = Type.valueOf(incoming.getType().name());
        message.subject = incoming.getSubject();
        message.body = incoming.getBody();
        message.thread = incoming.getThread();
        for (PacketExtension extension : incoming.getExtensions()) {
            if (extension instanceof DefaultPacketExtension && ELEMENT.equals(extension.getElementName())
                    && NAMESPACE.equals(extension.getNamespace())) {
                DefaultPacketExtension vl = (DefaultPacketExtension) extension;
                message.photoUrl = vl.getValue("photo");
                if (vl.getValue("lat") != null && vl.getValue("lon") != null) {
                    message.geoPoint = new GeoPoint(Double.parseDouble(vl.getValue("lat")),
                            Double.parseDouble(vl.getValue("lon")));
                }
            } else {
                message.addExtension(extension);
            }
        }
        return message;
    }
}
