/*
 * Converts dp to pixels using the system display density, rounding up so that a small nonzero size
 * never becomes 0 px (density 1.5 and 3 dp gives 5).
 */
package ru.vl.chat.util;

import android.content.res.Resources;

public class AndroidUtilities {

    /**
     * Density-independent pixels to pixels, rounded up.
     */
    public static int dp(final float value) {
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
    }
}
