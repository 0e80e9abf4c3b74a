/*
 * Describes a private-data element by its element name, namespace and XML text.
 */
package ru.vl.chat.org.jivesoftware.smackx.packet;

public interface PrivateData {

    public String getElementName();

    public String getNamespace();

    public String toXML();

}
