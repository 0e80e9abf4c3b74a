/*
 * Combines cancel and accept callbacks for dialogs that offer no decline choice.
 */
package ru.vl.chat.com.xabber.android.ui.dialog;

public interface NotificationDialogListener extends OnCancelListener, OnAcceptListener {

}
