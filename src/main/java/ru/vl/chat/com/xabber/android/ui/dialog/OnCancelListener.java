/*
 * Callback for a cancelled dialog; it receives the DialogBuilder that raised it.
 */
package ru.vl.chat.com.xabber.android.ui.dialog;

public interface OnCancelListener {

    void onCancel(DialogBuilder dialogBuilder);

}
