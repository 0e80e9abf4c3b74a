// Stands in for dnsjava's Message (project copy; only named as a type).
package ru.vl.chat.org.xbill.DNS;

public class Message {
}
