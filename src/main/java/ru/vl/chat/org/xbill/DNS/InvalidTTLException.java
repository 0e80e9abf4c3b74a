/*
 * Rejects a DNS TTL value, with the bad number in the message.
 */
package ru.vl.chat.org.xbill.DNS;

public class InvalidTTLException extends IllegalArgumentException {

    public
    InvalidTTLException(long ttl) {
        super("Invalid DNS TTL: " + ttl);
    }

}
