// Stands in for dnsjava's WireParseException (project copy).
package ru.vl.chat.org.xbill.DNS;

import java.io.IOException;

public class WireParseException extends IOException {

    public WireParseException() {
        super();
    }

    public WireParseException(String s) {
        super(s);
    }
}
