/*
 * List adapter for the messages of one chat, which setChat selects. onChange rebuilds the shown
 * list from MessageManager, filtering by distance for rooms that have a radius, and then refreshes
 * the view. getView fills a row with a header, the text and a downscaled photo. updateInfo only
 * redraws the rows already held.
 */
package ru.vl.chat.com.xabber.android.ui.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageItem;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.ui.widget.RadiusSeekerPanelWidget;
import ru.vl.chat.com.xabber.android.utils.StringUtils;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.map.util.GeoUtils;

/**
 * Messages of one chat: time and sender, text and photo. A room with a radius shows only the
 * messages sent within it from the device's position (and those without a place).
 */
public class ChatMessageAdapter extends BaseAdapter {

    private final Activity activity;
    private String account;
    private String user;
    /**
     * The messages currently shown, already filtered; row positions index into it.
     */
    private final List<MessageItem> messages = new ArrayList<MessageItem>();

    public ChatMessageAdapter(Activity activity) {
        this.activity = activity;
    }

    public String getAccount() {
        return account;
    }

    public String getUser() {
        return user;
    }

    public void setChat(String account, String user) {
        this.account = account;
        this.user = user;
        // Switching chats rebuilds the list at once.
        onChange();
    }

    public void updateInfo() {
        // Redraws without reloading, so new messages appear only after onChange.
        notifyDataSetChanged();
    }

    public void onChange() {
        messages.clear();
        AbstractChat chat = MessageManager.getInstance().getChat(account, user);
        int radius = chat instanceof RoomChat
                ? RadiusSeekerPanelWidget.getRealRadiusBySeekValue(((RoomChat) chat).getRaduis()) : 0;
        // With no known device position the filter is also off.
        GeoPoint here = Application.getInstance().getDeviceLocationController().getMyLocationE6();
        // A message is kept when the filter is off, when it has no point, or when its distance
        // from the device is at most the radius: with radius 100, a message at distance 100 stays
        // and one at 101 is dropped.
        for (MessageItem item : MessageManager.getInstance().getMessages(account, user))
            if (radius == 0 || here == null || item.getGeoPoint() == null
                    || GeoUtils.distanceBetweenLocations(here, item.getGeoPoint()) <= radius)
                messages.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.chat_viewer_message, parent, false);
        MessageItem item = messages.get(position);
        // Own messages are labelled as me; in a room the sender is the resource of the incoming
        // message, elsewhere it is the chat's user. The header also appends an error marker for
        // failed messages.
        String name = !item.isIncoming() ? activity.getString(R.string.chat_me)
                : item.getChat() instanceof RoomChat ? item.getResource() : item.getChat().getUser();
        ((TextView) view.findViewById(R.id.message_time)).setText(StringUtils.getDateTimeText(item.getTimestamp())
                + " " + name + (item.isError() ? " " + activity.getString(R.string.chat_message_error) : ""));
        TextView text = (TextView) view.findViewById(R.id.message_text);
        text.setText(item.getText());
        // The text view is hidden for a photo-only message whose text is null or empty.
        text.setVisibility(item.getText() == null || item.getText().length() == 0 ? View.GONE : View.VISIBLE);
        ImageView image = (ImageView) view.findViewById(R.id.chatImageView);
        image.setVisibility(item.getPhotoPath() == null ? View.GONE : View.VISIBLE);
        if (item.getPhotoPath() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image size, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.getPhotoPath(), options);
            // Scales down by the longer side against 480: 2000 by 1500 gives 2000 / 480 = 4, while
            // any side under 960 gives 1, which means no reduction.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 480);
            options.inJustDecodeBounds = false;
            // The second decode applies the sample size; the photo is decoded anew each time the
            // row is bound.
            image.setImageBitmap(BitmapFactory.decodeFile(item.getPhotoPath(), options));
        }
        return view;
    }
}
