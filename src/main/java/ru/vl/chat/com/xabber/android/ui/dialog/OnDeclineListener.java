/*
 * Callback for a declined dialog; it receives the DialogBuilder that raised it.
 */
package ru.vl.chat.com.xabber.android.ui.dialog;

public interface OnDeclineListener {

    void onDecline(DialogBuilder dialogBuilder);

}
