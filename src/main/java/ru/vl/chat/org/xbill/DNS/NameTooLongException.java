package ru.vl.chat.org.xbill.DNS;

/**
 * An exception thrown when a name is too long.
 *
 */

public class NameTooLongException extends WireParseException {

/**
 * Creates a NameTooLongException
 */
public
NameTooLongException() {
    // Being a WireParseException, it is also caught by handlers of that type.
    super();
}

/**
 * Creates a NameTooLongException with a specific error
 * @param s The error message
 */
public
NameTooLongException(String s) {
    super(s);
}

}
