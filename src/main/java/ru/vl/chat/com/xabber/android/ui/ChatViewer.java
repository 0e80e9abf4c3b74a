/*
 * Screen for one chat, identified by the account and user extras of its intent. onCreate reads
 * them, decides from the chat whether the first message should become the room subject, and adds
 * ChatViewerFragment only once; later callbacks forward clicks, typing and dialog results to that
 * fragment. Between onResume and onPause the chat is registered with MessageManager as visible.
 * The options menu offers a room's place only when the chat is a RoomChat.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.intent.AccountIntentBuilder;
import ru.vl.chat.com.xabber.android.data.intent.EntityIntentBuilder;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.ui.dialog.ConfirmDialogBuilder;
import ru.vl.chat.com.xabber.android.ui.dialog.ExportChatDialogBuilder;
import ru.vl.chat.com.xabber.android.ui.fragments.ChatViewerFragment;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;
import ru.vl.chat.map.ChatMapChooseLocation;

/**
 * One chat: hosts ChatViewerFragment, hands it the clicks, typing and dialogs its views and
 * callbacks need, and tells MessageManager the chat is on screen.
 */
public class ChatViewer extends ManagedActivity {

    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog with the fragment as its
     * listener.
     */
    private static final int DIALOG_EXPORT_CHAT_ID = 512;
    private static final int DIALOG_CHAT_AUTH_CONTACT = 513;
    /**
     * Used to find the fragment again after the activity is recreated.
     */
    private static final String FRAGMENT_TAG = "chat";

    /**
     * A room named by the system takes the author's first message as its name.
     */
    public boolean isFirstMessageShouldBeSubject;

    private String account;
    private String user;
    private ChatViewerFragment fragment;
    /**
     * The EditText that already has a watcher, so a repeated onStart on the same field does not
     * add a second one.
     */
    private View watchedInput;

    public static Intent createIntent(Context context, String account, String user) {
        return new EntityIntentBuilder(context, ChatViewer.class).setAccount(account).setUser(user).build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = AccountIntentBuilder.getAccount(getIntent());
        user = EntityIntentBuilder.getUser(getIntent());
        AbstractChat chat = MessageManager.getInstance().getChat(account, user);
        // False for anything other than a RoomChat, including when no chat exists for this account
        // and user.
        isFirstMessageShouldBeSubject = chat instanceof RoomChat && ((RoomChat) chat).isSystemNameUsedAsRoomName;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the FragmentManager has already restored the fragment; adding a new one
        // only when none is found keeps a single copy.
        fragment = (ChatViewerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            Bundle args = new Bundle();
            // The fragment receives the same account and user through its arguments.
            args.putString(ChatViewerFragment.keyAccount, account);
            args.putString(ChatViewerFragment.keyUser, user);
            fragment = ChatViewerFragment.newInstance(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The input is part of the fragment's layout; while that view is absent the lookup gives
        // null and no watcher is added.
        final EditText input = (EditText) findViewById(R.id.chat_input);
        if (input != null && input != watchedInput) {
            watchedInput = input;
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change of the text is passed to the fragment together with the field
                    // itself.
                    fragment.onTextChanged(input, s);
                }

                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AbstractChat chat = MessageManager.getInstance().getChat(account, user);
        // Tells MessageManager which chat is on screen; onPause clears it again with null.
        MessageManager.getInstance().setVisibleChat(chat);
        // A room shows its public name, and any other chat shows the user address.
        getSupportActionBar().setTitle(chat instanceof RoomChat ? ((RoomChat) chat).getPublicNameForDisplay() : user);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessageManager.getInstance().setVisibleChat(null);
    }

    public void close() {
        finish();
    }

    /**
     * The title and the radius panel of the fragment's layout (android:onClick).
     */
    public void onClick(View view) {
        fragment.onClick(view);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_EXPORT_CHAT_ID:
                // The export dialog suggests a file name from the user and reports its buttons to
                // the fragment.
                return new ExportChatDialogBuilder(this, id, fragment, user).create();
            case DIALOG_CHAT_AUTH_CONTACT:
                // Confirms the chat authorisation request; yes, no and back all go to the
                // fragment.
                return new ConfirmDialogBuilder(this, id, fragment).setMessage(R.string.chat_auth_request).create();
        }
        // Any other id gets the default handling.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shown only for rooms, which is what lets onOptionsItemSelected cast the chat to
        // RoomChat.
        menu.findItem(R.id.action_room_place).setVisible(MessageManager.getInstance().getChat(account, user) instanceof RoomChat);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The room's place: shown when the room has one, else chosen (ChatMapChooseLocation stores it).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the action bar just closes this screen.
                finish();
                return true;
            case R.id.action_room_place:
                RoomChat room = (RoomChat) MessageManager.getInstance().getChat(account, user);
                // A room with a stored point opens the map in display mode, and one without a
                // point opens it in location-choosing mode; the account and the room address go
                // along as extras.
                startActivity(new Intent(this, ChatMapChooseLocation.class)
                        .putExtra(ChatMapChooseLocation.CHOOSE_TYPE, room.getGeoPoint() != null
                                ? ChatMapChooseLocation.CHOOSE_TYPE_DISPLAY_ROOM : ChatMapChooseLocation.CHOOSE_TYPE_SELECT_LOCATION)
                        .putExtra(ChatMapChooseLocation.ACCOUNT, account).putExtra(ChatMapChooseLocation.ROOMJID, user));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
