/*
 * Yes/no confirmation whose accept, decline and cancel all go to one ConfirmDialogListener through
 * DialogBuilder's handlers, which also remove the dialog.
 */
package ru.vl.chat.com.xabber.android.ui.dialog;

import android.app.Activity;

/**
 * Yes accepts, no declines, back cancels.
 */
public class ConfirmDialogBuilder extends DialogBuilder {

    public ConfirmDialogBuilder(Activity activity, int dialogId, ConfirmDialogListener listener) {
        super(activity, dialogId);
        setListeners(listener, listener, listener);
        setPositiveButton(android.R.string.yes, this);
        setNegativeButton(android.R.string.no, this);
    }
}
