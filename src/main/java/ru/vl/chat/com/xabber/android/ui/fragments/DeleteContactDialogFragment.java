package ru.vl.chat.com.xabber.android.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A yes/no confirmation that passes the caller's id back through the listener.
 */
public class DeleteContactDialogFragment extends DialogFragment {
    
    public static interface DeleteContactDialogFragmentListener {
        public void onAccept(int id);
        public void onDecline(int id);
    }
    
    DeleteContactDialogFragmentListener listener;
    int id;
    String caption;
    
    /**
     * Call this before the dialog is created. Both buttons call the listener without a null check
     * and hand back this id. Id and caption are kept in the arguments; a dialog rebuilt by the
     * system (e.g. after rotation) has no listener set and takes the target fragment or the
     * activity that implements the listener.
     */
    public void setListenerAndIdAndCaption(DeleteContactDialogFragmentListener listener, int id, String caption) {
        this.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putInt("id", id);
        arguments.putString("caption", caption);
        setArguments(arguments);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        id = getArguments().getInt("id");
        caption = getArguments().getString("caption");
        Object host = getTargetFragment() != null ? getTargetFragment() : getActivity();
        if (listener == null && host instanceof DeleteContactDialogFragmentListener)
            listener = (DeleteContactDialogFragmentListener) host;
        return new AlertDialog.Builder(getActivity())
        .setMessage(caption)
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onDecline(id);
            }
        })
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onAccept(id);
            }
        })
        .create();
    }
}
