/*
 * Callback for an accepted dialog; it receives the DialogBuilder that raised it.
 */
package ru.vl.chat.com.xabber.android.ui.dialog;

public interface OnAcceptListener {

    void onAccept(DialogBuilder dialogBuilder);

}
