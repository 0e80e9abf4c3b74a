/*
 * Combines cancel, decline and accept callbacks, each given the DialogBuilder involved.
 */
package ru.vl.chat.com.xabber.android.ui.dialog;

public interface ConfirmDialogListener extends OnCancelListener, OnDeclineListener, OnAcceptListener {
}
