package ru.vl.chat.org.xbill.DNS;

/**
 * An exception thrown when a zone transfer fails.
 *
 */

public class ZoneTransferException extends Exception {

/**
 * Creates a ZoneTranferException with no detail message.
 */
public ZoneTransferException() {
	// A checked exception: callers must catch or declare it.
	super();
}

/**
 * Creates a ZoneTranferException with a specified detail message.
 */
public ZoneTransferException(String s) {
	super(s);
}

}
