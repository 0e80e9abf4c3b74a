/*
 * Builds a localized radius label that switches from metres to kilometres at 1000 m.
 */
package ru.vl.chat.com.xabber.android.utils;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ChatUtils {

    /**
     * Metres below 1 km, else kilometres with one decimal, e.g. "500 м", "1.5 км", put into formatResId.
     */
    public static String getSelectedRadiusString(Context context, int formatResId, int radiusInMeters) {
        String text = radiusInMeters < 1000 ? radiusInMeters + " м"
                : new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US)).format(radiusInMeters / 1000.0) + " км";
        return context.getString(formatResId, text);
    }
}
