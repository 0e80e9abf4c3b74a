// Stands in for Smack's Packet (project copy; hands on to Smack 3.2.1).
package ru.vl.chat.org.jivesoftware.smack.packet;

public abstract class Packet extends org.jivesoftware.smack.packet.Packet {
}
