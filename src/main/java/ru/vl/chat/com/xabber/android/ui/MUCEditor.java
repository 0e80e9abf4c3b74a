/*
 * Screen for joining a room. It adds MUCEditorTextFragment once and forwards the layout's clicks
 * to it. It also builds the invitation confirmation dialog with that fragment as listener, and the
 * dialog's text names the intent's user extra. Intents for this screen are built by the fragment
 * class.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.intent.EntityIntentBuilder;
import ru.vl.chat.com.xabber.android.ui.dialog.ConfirmDialogBuilder;
import ru.vl.chat.com.xabber.android.ui.fragments.MUCEditorTextFragment;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;

/**
 * Joining a room: hosts MUCEditorTextFragment, hands it the ok button and the invitation dialog.
 */
public class MUCEditor extends ManagedActivity {

    private static final int DIALOG_MUC_INVITE_ID = 100;

    private MUCEditorTextFragment fragment;

    public static Intent createIntent(Context context, String account, String room) {
        return MUCEditorTextFragment.createIntent(context, account, room);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Found by container id; after recreation the restored fragment is reused instead of a
        // second one being added.
        fragment = (MUCEditorTextFragment) getFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new MUCEditorTextFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * The ok button of the fragment's layout (android:onClick).
     */
    public void onClick(View view) {
        fragment.onClick(view);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the invitation dialog is handled here; any other id gets the default handling.
        if (id != DIALOG_MUC_INVITE_ID)
            return super.onCreateDialog(id);
        return new ConfirmDialogBuilder(this, id, fragment).setMessage(getString(R.string.muc_invite_confirm,
                EntityIntentBuilder.getUser(getIntent()))).create();
    }
}
