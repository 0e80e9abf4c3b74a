/*
 * Extends the platform progress dialog so that callers can pass float progress and control the
 * percent precision.
 */
package ru.vl.chat.map.activity.helper;

import android.app.ProgressDialog;
import android.content.Context;

import java.text.NumberFormat;

/**
 * A ProgressDialog that also takes float progress and shows its percentage with a given number of
 * decimals.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(final Context context) {
        super(context);
    }

    public void setOutputFormat(final int format) {
        final NumberFormat percent = NumberFormat.getPercentInstance();
        // The argument is the maximum number of fraction digits: 0 shows whole percents, and 1 can
        // show values like "42.5%".
        percent.setMaximumFractionDigits(format);
        setProgressPercentFormat(percent);
    }

    public void setMax(final float max) {
        // The base dialog keeps int values, so 2.5 becomes 3. Math.round(float) returns int, so
        // this calls the int overload and does not recurse.
        setMax(Math.round(max));
    }

    public void setProgress(final float value) {
        setProgress(Math.round(value));
    }
}
