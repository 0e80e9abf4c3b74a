package ru.vl.chat.org.xbill.DNS;

import java.io.IOException;

/**
 * An exception thrown when textual input is invalid.
 *
 */

public class TextParseException extends IOException {

/**
 * Creates a TextParseException
 */
public
TextParseException() {
    // An IOException, so callers reading text input must handle or declare it.
    super();
}

/**
 * Creates a TextParseException with a specific error
 * @param s The error message
 */
public
TextParseException(String s) {
    super(s);
}

}
