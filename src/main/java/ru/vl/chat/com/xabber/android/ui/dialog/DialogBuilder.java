/*
 * Base AlertDialog builder that is also its own button and cancel handler. Subclasses attach
 * buttons with this builder as the handler and choose listeners through setListeners. Each event
 * first removes the dialog by its id, then passes the builder itself to the listener, so the
 * listener can read the dialog's fields.
 */
package ru.vl.chat.com.xabber.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Builder of a managed dialog (Activity.showDialog): the buttons and cancel are told to the
 * listeners, and the dialog is removed so that it is built again next time.
 */
public class DialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    protected final Activity activity;
    private final int dialogId;
    private OnAcceptListener onAcceptListener;
    private OnDeclineListener onDeclineListener;
    private OnCancelListener onCancelListener;

    public DialogBuilder(Activity activity, int dialogId) {
        super(activity);
        this.activity = activity;
        this.dialogId = dialogId;
        // Set here, so every subclass reports back and cancel.
        setOnCancelListener(this);
    }

    public int getDialogId() {
        return dialogId;
    }

    protected void setListeners(OnAcceptListener onAccept, OnDeclineListener onDecline, OnCancelListener onCancel) {
        onAcceptListener = onAccept;
        onDeclineListener = onDecline;
        onCancelListener = onCancel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Removed first, so a listener that shows the same id again gets a freshly built dialog.
        activity.removeDialog(dialogId);
        // Only positive and negative are reported; a neutral button or a missing listener is
        // ignored.
        if (which == DialogInterface.BUTTON_POSITIVE && onAcceptListener != null)
            onAcceptListener.onAccept(this);
        else if (which == DialogInterface.BUTTON_NEGATIVE && onDeclineListener != null)
            onDeclineListener.onDecline(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.removeDialog(dialogId);
        if (onCancelListener != null)
            onCancelListener.onCancel(this);
    }
}
