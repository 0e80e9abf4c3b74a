/*
 * Lists the app's room chats and opens the chat for a tapped room. onCreate copies Application's
 * room list once into roomsListForAdapter. Both RoomsAdapter and the click listener index that
 * list by position, so a row and its click refer to the same room. Each row shows the room's
 * display name above a status line built from its timestamp and, when present, its address. Up
 * returns through onBackPressed, and each resume reapplies the keep-screen setting.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;
import ru.vl.chat.com.xabber.android.utils.StringUtils;
import ru.vl.chat.util.ImageUtils;

public class ChatRoomsListWider extends ManagedActivity {

    final Activity act = this;
    /**
     * A snapshot taken in onCreate; it is not refreshed while the activity stays open.
     */
    final List<RoomChat> roomsListForAdapter = new ArrayList<RoomChat>();
    final Object refreshLock = new Object();

    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        setContentView(R.layout.rooms_wider);

        // getActionBar() returns null under themes without an action bar, so the up arrow and back
        // title are set only when one exists.
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.back);
        }

        final ListView listPublicRooms = (ListView) findViewById(R.id.conferenceslistView);
        roomsListForAdapter.clear();
        roomsListForAdapter.addAll(Application.getInstance().getRoomList());
        listPublicRooms.setAdapter(new ChatRoomsListWider.RoomsAdapter(this, roomsListForAdapter));
        listPublicRooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoomChat roomChat = roomsListForAdapter.get(position);
                startActivity(ChatViewer.createIntent(view.getContext(), roomChat.getAccount(),
                        roomChat.getUser()));
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super result is ignored; home goes back, the cancel item finishes, and any other
        // item reports false.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.cancel:
                this.finish();
                return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so a changed keep-screen preference takes effect on return.
        ImageUtils.setLockScreenOn(this, SettingsManager.getKeepScreenBlocked());
    }

    private static class RoomsAdapter extends BaseAdapter {
        public List<RoomChat> rooms;
        private LayoutInflater mInflater;

        /**
         * The value 2 is replaced in the constructor by 10 dp in pixels, so a screen with density
         * 2.0 gives 20.
         */
        int marginpx = 2;

        public RoomsAdapter(Context context, List<RoomChat> rooms) {
            this.rooms = rooms;
            mInflater = LayoutInflater.from(context);
            marginpx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10, context.getResources().getDisplayMetrics()
            );
        }

        @Override
        public int getCount() {
            return rooms.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the room; the click listener reads the room
            // from the list instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RoomChat roomChat = rooms.get(position);
            View cell;

            // Recycled rows are reused as they are; every field is set again below, so nothing
            // from the previous room remains.
            if (convertView == null) {
                cell = mInflater.inflate(R.layout.base_contact_item_room, parent, false);
            } else {
                cell = convertView;
            }

            ImageView leftImage = (ImageView) cell.findViewById(R.id.favoritse_mode);
            TextView name = (TextView) cell.findViewById(R.id.name);
            TextView status = (TextView) cell.findViewById(R.id.status);
            ImageView rightImage = (ImageView) cell.findViewById(R.id.status_mode);

            name.setText(roomChat.getPublicNameForDisplayInClist());

            getStatusTextAndSet(status, roomChat);

            // The left icon is hidden and a grey right arrow shown, and both text views get the
            // left margin computed in the constructor.
            leftImage.setVisibility(View.GONE);
            rightImage.setImageResource(R.drawable.ic_cell_right_arrow_grey);

            ((RelativeLayout.LayoutParams) name.getLayoutParams()).setMargins(marginpx, 0, 0, 0);
            ((RelativeLayout.LayoutParams) status.getLayoutParams()).setMargins(marginpx, 0, 0, 0);

            return cell;
        }


        /**
         * Builds the status from the formatted timestamp, then ", " and the address, or the
         * timestamp alone when the address is null or empty. Every piece carries a ChatRead span,
         * so a time text T and address Main St give "T, Main St". The styled text goes into the
         * view when one is given, and the plain string is returned.
         */
        public String getStatusTextAndSet(TextView rightStatusTextView, RoomChat room) {
            SpannableStringBuilder text = new SpannableStringBuilder();

            if (room.getAddressLine() != null && room.getAddressLine().length() > 0) {

                // add time
                append(text, StringUtils.getDateTimeText(new Date(room.getTimestamp())),
                        new TextAppearanceSpan(Application.getInstance(), R.style.ChatRead));

                append(text, ", ", new TextAppearanceSpan(Application.getInstance(), R.style.ChatRead));
                append(text, room.getAddressLine(), new TextAppearanceSpan(Application.getInstance(), R.style.ChatRead));

            } else {
                append(text, StringUtils.getDateTimeText(new Date(room.getTimestamp())),
                        new TextAppearanceSpan(Application.getInstance(), R.style.ChatRead));

            }

            if (rightStatusTextView != null) rightStatusTextView.setText(text);

            return text.toString();
        }

        private void append(SpannableStringBuilder builder, CharSequence text, CharacterStyle style) {
            // The span covers exactly the appended text: with 5 characters already in the builder
            // and a 2-character piece, it runs from 5 to 7. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
            // later inserted at either edge out of the style.
            int start = builder.length();
            builder.append(text);
            builder.setSpan(style, start, text.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }
}
