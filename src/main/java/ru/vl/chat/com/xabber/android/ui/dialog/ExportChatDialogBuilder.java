/*
 * Export dialog built from a file name field and a send checkbox. Ok, cancel and back all go to
 * one listener, which reads the choices back through getName and isSendChecked on the builder it
 * is given.
 */
package ru.vl.chat.com.xabber.android.ui.dialog;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.vl.chat.R;

/**
 * Asks the file name of the export and whether to send the file.
 */
public class ExportChatDialogBuilder extends DialogBuilder {

    private final EditText nameView;
    private final CheckBox sendView;

    public ExportChatDialogBuilder(Activity activity, int dialogId, ConfirmDialogListener listener, String user) {
        super(activity, dialogId);
        setListeners(listener, listener, listener);
        setPositiveButton(android.R.string.ok, this);
        setNegativeButton(android.R.string.cancel, this);
        setTitle(R.string.export_chat);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameView = new EditText(activity);
        // Suggests the user address plus a .txt suffix, so a user "user" gives "user.txt".
        nameView.setText(user + ".txt");
        sendView = new CheckBox(activity);
        sendView.setText(R.string.export_chat_send);
        sendView.setChecked(true);
        layout.addView(nameView);
        layout.addView(sendView);
        setView(layout);
    }

    public String getName() {
        // Returns whatever the field holds at the time of the call, which may have been edited or
        // left empty.
        return nameView.getText().toString();
    }

    public boolean isSendChecked() {
        return sendView.isChecked();
    }
}
