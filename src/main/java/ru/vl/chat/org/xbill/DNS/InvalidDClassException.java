/*
 * Rejects a DNS class value, with the bad number in the message.
 */
package ru.vl.chat.org.xbill.DNS;

public class InvalidDClassException extends IllegalArgumentException {

    public
    InvalidDClassException(int dclass) {
        super("Invalid DNS class: " + dclass);
    }

}
