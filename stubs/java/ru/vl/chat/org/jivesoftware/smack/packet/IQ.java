// Stands in for Smack's IQ (project copy; hands on to Smack 3.2.1).
package ru.vl.chat.org.jivesoftware.smack.packet;

public abstract class IQ extends org.jivesoftware.smack.packet.IQ {
}
