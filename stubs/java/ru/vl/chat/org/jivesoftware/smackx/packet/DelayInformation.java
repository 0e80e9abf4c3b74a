// Stands in for Smack's DelayInformation (project copy; hands on to Smack 3.2.1).
package ru.vl.chat.org.jivesoftware.smackx.packet;

import java.util.Date;

public class DelayInformation extends org.jivesoftware.smackx.packet.DelayInformation {

    public DelayInformation(Date date) {
        super(date);
    }
}
