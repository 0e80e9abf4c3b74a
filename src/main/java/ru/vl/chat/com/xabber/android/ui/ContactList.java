/*
 * Launcher list of the chats that MessageManager reports as active, refreshed whenever a chat
 * changes while the screen is in front. Normally a tap opens ChatViewer for that chat. When the
 * screen is started with the room invite action, the intent carries the account and the room, and
 * a tap on a non-room chat sends that user an invitation and closes the screen. The options menu
 * opens the other top-level screens.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.MUCUser;

import java.util.ArrayList;
import java.util.List;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.cameraevents.CameraActivity;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.connection.ConnectionManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.intent.AccountIntentBuilder;
import ru.vl.chat.com.xabber.android.data.intent.EntityIntentBuilder;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.data.message.OnChatChangedListener;
import ru.vl.chat.com.xabber.android.ui.fragments.MUCEditorTextFragment;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;
import ru.vl.chat.map.ChatMapShowRooms;

/**
 * The launcher: the open chats, a tap opens one. Started to invite into a room, a tap on a
 * contact's chat sends the invitation.
 */
public class ContactList extends ManagedActivity implements OnChatChangedListener, AdapterView.OnItemClickListener {

    /**
     * Marks invite mode; createRoomInviteIntent sets it and onItemClick checks it.
     */
    private static final String ACTION_ROOM_INVITE = "ru.vl.chat.ROOM_INVITE";

    /**
     * A snapshot of the active chats, replaced wholesale by onChatChanged and read by the adapter
     * by position.
     */
    private final List<AbstractChat> chats = new ArrayList<AbstractChat>();
    private BaseAdapter adapter;

    public static Intent createRoomInviteIntent(Context context, String account, String room) {
        // The room address travels in the user extra, which onItemClick later reads as the
        // recipient of the invitation message.
        return new EntityIntentBuilder(context, ContactList.class).setAccount(account).setUser(room).build()
                .setAction(ACTION_ROOM_INVITE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list);
        ListView list = (ListView) findViewById(R.id.contact_list);
        // Shown in place of the list while it holds no chats.
        list.setEmptyView(findViewById(R.id.contact_list_empty));
        adapter = new BaseAdapter() {
            public int getCount() {
                return chats.size();
            }

            public Object getItem(int position) {
                return chats.get(position);
            }

            public long getItemId(int position) {
                // Positions serve as ids, since the list is rebuilt on every change.
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one, otherwise inflates a two-line
                // platform row.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                // First line: a room's public name or the chat's user address; second line: the
                // last message's text, or empty when there is none.
                AbstractChat chat = chats.get(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(chat instanceof RoomChat
                        ? ((RoomChat) chat).getPublicNameForDisplayInClist() : chat.getUser());
                ((TextView) view.findViewById(android.R.id.text2)).setText(chat.getLastMessage() == null
                        ? "" : chat.getLastMessage().getText());
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed; changes that happen while paused are picked up by the
        // direct refresh below.
        Application.getInstance().addUIListener(OnChatChangedListener.class, this);
        // MessageManager is told that the list is in front; onPause clears this.
        MessageManager.getInstance().setContactlistVisible(true);
        // onChatChanged ignores its arguments, so null and false just force a reload.
        onChatChanged(null, null, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.getInstance().removeUIListener(OnChatChangedListener.class, this);
        MessageManager.getInstance().setContactlistVisible(false);
    }

    @Override
    public void onChatChanged(String account, String user, boolean incoming) {
        // Any change reloads the whole list, whichever chat changed.
        chats.clear();
        chats.addAll(MessageManager.getInstance().getActiveChats());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AbstractChat chat = chats.get(position);
        // Without the invite action a tap simply opens the chat.
        if (!ACTION_ROOM_INVITE.equals(getIntent().getAction())) {
            startActivity(ChatViewer.createIntent(this, chat.getAccount(), chat.getUser()));
        } else if (!(chat instanceof RoomChat)) {
            // The message is addressed to the room from the intent, and its MUC user extension
            // names the invited user, so the room forwards the invitation.
            Message message = new Message(EntityIntentBuilder.getUser(getIntent()));
            MUCUser mucUser = new MUCUser();
            MUCUser.Invite invite = new MUCUser.Invite();
            invite.setTo(chat.getUser());
            mucUser.setInvite(invite);
            message.addExtension(mucUser);
            try {
                // Sent through the account from the intent; on success a toast confirms and the
                // screen closes, and on failure the error goes to Application and the screen
                // stays.
                ConnectionManager.getInstance().sendPacket(AccountIntentBuilder.getAccount(getIntent()), message);
                Toast.makeText(this, R.string.contact_list_invited, Toast.LENGTH_LONG).show();
                finish();
            } catch (NetworkException e) {
                Application.getInstance().onError(e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Each item starts another screen and consumes the event; unknown items fall through
            // to the default handling.
            case R.id.action_add_account:
                startActivity(AccountAdd.createIntent(this));
                return true;
            case R.id.action_search_contact:
                startActivity(ContactSearcher.createIntent(this));
                return true;
            case R.id.action_rooms:
                startActivity(MUCEditorTextFragment.createIntent(this));
                return true;
            case R.id.action_rooms_map:
                startActivity(new Intent(this, ChatMapShowRooms.class));
                return true;
            case R.id.action_camera:
                startActivity(new Intent(this, CameraActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(PreferenceEditor.createIntent(this));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
