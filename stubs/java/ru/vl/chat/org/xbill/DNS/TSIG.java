// Stands in for dnsjava's TSIG (project copy; only named as a type).
package ru.vl.chat.org.xbill.DNS;

public class TSIG {
}
