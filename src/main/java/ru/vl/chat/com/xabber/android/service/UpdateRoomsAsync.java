/*
 * Keeps the local room chats of the first account in step with the rooms hosted on its conference
 * service, as a background task that schedules its own next run. Each run refills
 * internalHostedRoomsMap from the server, creates local rooms that are missing, and saves changed
 * name, address or location for existing ones. It then removes local rooms of that account that
 * the server no longer lists. Any change triggers onAccountChanged, and onPostExecute notifies the
 * optional UI handler and posts Application's startUpdateRoomsAsync on handler 60 seconds later.
 */
package ru.vl.chat.com.xabber.android.service;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.vl.chat.Application;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.data.notification.NotificationManager;
import ru.vl.chat.com.xabber.android.ui.widget.RadiusSeekerPanelWidget;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.org.jivesoftware.smack.XMPPException;
import ru.vl.chat.org.jivesoftware.smackx.muc.HostedRoom;
import ru.vl.chat.org.jivesoftware.smackx.muc.MultiUserChat;

public class UpdateRoomsAsync extends AsyncTask<Void, Integer, Boolean> {


    /**
     * Hosted rooms keyed by room JID, emptied and refilled on each run; the delete pass uses it to
     * tell which local rooms still exist on the server.
     */
    final Map<String, HostedRoom> internalHostedRoomsMap = new HashMap<String, HostedRoom>();

    /**
     * Receives the delayed restart in onPostExecute; updateTask can swap it while the task runs.
     */
    Handler handler;
    /**
     * Optional; when set it gets a message with what equal to 1 after every run, whatever the
     * result.
     */
    Handler UIupdateHandler;


    public UpdateRoomsAsync(String accountStr, String conServerName, Handler updateHandler, Handler UIupdateHandler) {
        handler = updateHandler;
        this.UIupdateHandler = UIupdateHandler;
    }

    /**
     * Only the next reschedule is affected, since handler is read solely in onPostExecute.
     */
    public void updateTask(Handler updateHandler) {
        this.handler = updateHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        Log.e("UPDATESYNCVL", "update in BK");


        try{

            // Only the first account is synced, and the conference service name comes from its
            // host, so host example.org gives conference.example.org. With no accounts, next()
            // throws and the generic catch below makes the run return false.
            final String accountStr = AccountManager.getInstance().getAccounts().iterator().next();
            final String conferenceServerName = "conference."+AccountManager.getInstance().getAccount(accountStr).getConnectionSettings().getHost();

            if (accountStr != null && conferenceServerName != null){

                // получаем актуальный список существующих комнат для данной конфы
                internalHostedRoomsMap.clear();
                // Network query for the room list; an XMPPException here ends the run with false
                // and is not logged.
                Collection<HostedRoom> roomsCollection = MultiUserChat.getHostedRooms(AccountManager.getInstance().getAccount(accountStr).getConnectionThread().getXMPPConnection(), conferenceServerName);
                for (HostedRoom room : roomsCollection) {
                    internalHostedRoomsMap.put(room.getJid(), room);
                }


                boolean needUpdateAdapters = false;

                String replacePart = "@conference.chat.example";

                // смотрим или по разным причинам созданные чаты не исчезли с сервера
                // если полученной комнаты нет в списке чатов, создаем чат
                for(HostedRoom room:internalHostedRoomsMap.values()){
                    // A hosted room with no local chat for its JID is created locally.
                    AbstractChat chat = MessageManager.getInstance().getChat(accountStr, room.getJid());

                    if (chat == null){

                        needUpdateAdapters = true;

                        double lat = room.getLat();
                        double lon = room.getLon();
                        GeoPoint geoPoint = null;

                        // A location is kept only when both coordinates are non-zero, so lat 43.1
                        // with lon 0.0 creates the room without a GeoPoint.
                        if (lat != 0.0 && lon != 0.0) {
                            geoPoint = new GeoPoint(lat, lon);
                        }

                        // The account's user name is the nickname and the radius is the default;
                        // name, address, type, timestamp and author come from the server entry.
                        MUCManager.getInstance().createRoom(accountStr, room.getJid(), AccountManager.getInstance().getAccount(accountStr).getConnectionSettings().getUserName(), "",
                                room.getName(), false, geoPoint, RadiusSeekerPanelWidget.RADIUS_SEEKER_DEFAULT_VALUE, false, false, room.getAddressLine(), room.getRoomType(), room.getTimestamp(), room.getAuthorId(), false, false);

                        continue;
                    }

                    // если комната есть и она эта наша комната проверяем обновились ли у нее данные
                    if (chat instanceof RoomChat) {
                        RoomChat roomChat = (RoomChat)chat;

                        // 0.0 in either coordinate means no location, as in the creation path above.
                        GeoPoint newGeoPoint = room.getLat() != 0.0 && room.getLon() != 0.0
                                ? new GeoPoint(room.getLat(), room.getLon()) : null;
                        // сравниваем геоточку, имя и адресную строку
                        if (!room.getAddressLine().equals(roomChat.getAddressLine())
                                || !room.getName().equals(roomChat.getPublicNameForSave())
                                || (newGeoPoint == null ? roomChat.getGeoPoint() != null : !newGeoPoint.equals(roomChat.getGeoPoint()))){

                            // сохраняем изменения в базу
                            MUCManager.getInstance().saveChanges(roomChat.getAccount(), roomChat.getUser(),
                                    room.getName(), true, newGeoPoint, roomChat.getRaduis(), roomChat.getFavorites(), room.getAddressLine(), roomChat.getRoomType(), roomChat.getTimestamp(), roomChat.getAuthorJid());
                            // Only name, address and location come from the server; radius,
                            // favorites, type, timestamp and author are saved from the local chat,
                            // and the in-memory chat is then set to the saved values.
                            roomChat.setAdressLine(room.getAddressLine());
                            roomChat.setGeoPoint(newGeoPoint);
                            roomChat.setPublicName(room.getName());

                            // если системное имя и публичное имя совпадают, помечаем, что системное имя используется как имя комнаты
                            String subjectFromJID = roomChat.getUser().replace(replacePart, "");

                            // Compares the new public name with the JID minus replacePart: a JID
                            // of lobby followed by replacePart yields lobby, so a public name of
                            // lobby sets the flag true.
                            if (roomChat.getPublicNameForSave().equals(subjectFromJID)){
                                roomChat.isSystemNameUsedAsRoomName = true;
                            } else {
                                roomChat.isSystemNameUsedAsRoomName = false;
                            }

                            needUpdateAdapters = true;
                        }
                    }

                }

                List<AbstractChat> deleteList = new ArrayList<AbstractChat>();

                // Holding lockGetChats keeps the chats walk in step with other code that locks it;
                // removals are gathered first and carried out in a second loop after the walk.
                synchronized (MessageManager.lockGetChats) {

                    // вот тут по списку чатов прбегаемся по чатам если среди них есть наша комната, но ее нет в списке hosted, добавляем в список на удаление комнату, затем по списку из удаления удаляем чаты
                    Iterator<AbstractChat> iterator = MessageManager.getInstance().getChats().iterator();

                    while (iterator.hasNext()) {
                        AbstractChat abstractChat = iterator.next();
                        // Non-room chats and rooms of other accounts are left alone.
                        if (abstractChat instanceof RoomChat && abstractChat.getAccount().equals(accountStr)) {
                            // Any RoomChat of the synced account whose JID is missing from this
                            // run's server list is queued for removal.
                            if (internalHostedRoomsMap.get(abstractChat.getUser()) == null) {
                                deleteList.add(abstractChat);
                                needUpdateAdapters = true;
                            }
                        }
                    }

                    iterator = deleteList.iterator();
                    while (iterator.hasNext()){
                        AbstractChat abstractChat = iterator.next();
                        // Each stale room is removed from the MUC manager, its chat closed and its
                        // message notification cleared.
                        MUCManager.getInstance().removeRoom(abstractChat.getAccount(), abstractChat.getUser());
                        MessageManager.getInstance().closeChat(abstractChat.getAccount(), abstractChat.getUser());
                        NotificationManager.getInstance().removeMessageNotification(abstractChat.getAccount(), abstractChat.getUser());

                    }


                }
                // Listeners are told only when a room was created, updated or removed during this
                // run.
                if (needUpdateAdapters) AccountManager.getInstance().onAccountChanged(accountStr);

            }

        } catch (XMPPException e){
            return false;
        } catch (Exception e) {
            // Any other exception is logged and reported as false; either way onPostExecute still
            // reschedules.
            Log.e("UPDATESYNCVL", "update failed", e);
            return false;
        }



        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {}

        // The UI notice and the 60-second restart below happen whatever the result, so a failed
        // run is retried on the same schedule.
        if (UIupdateHandler!=null) UIupdateHandler.sendMessage(UIupdateHandler.obtainMessage(1));

        // перезапускаем себя через 60 секунд
        handler.postDelayed(Application.getInstance().startUpdateRoomsAsync, 60000);

    }
}
