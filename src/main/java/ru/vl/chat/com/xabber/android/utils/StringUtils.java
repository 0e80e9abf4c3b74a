/*
 * Formats a timestamp, with a shorter form when it falls on the current day.
 */
package ru.vl.chat.com.xabber.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

    /**
     * Time only for today, else date and time, e.g. "14:05" or "03.12.2014 14:05".
     */
    public static String getDateTimeText(Date timeStamp) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // Both instants are reduced to a yyyyMMdd key in the default time zone, so "today" means
        // the same calendar day and not the last 24 hours.
        boolean today = day.format(timeStamp).equals(day.format(new Date()));
        return new SimpleDateFormat(today ? "HH:mm" : "dd.MM.yyyy HH:mm").format(timeStamp);
    }
}
