package ru.vl.chat.org.xbill.DNS;

/**
 * An exception thrown when an invalid DNS type is used.
 *
 */

public class InvalidTypeException extends IllegalArgumentException {

/**
 * Creates an InvalidTypeException from the invalid type.
 */
public
InvalidTypeException(int type) {
    // As an IllegalArgumentException this is unchecked, so callers need not declare it.
    super("Invalid DNS type: " + type);
}

}
