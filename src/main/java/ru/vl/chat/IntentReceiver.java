/*
 * Turns an incoming push payload into a local message notification. Pushes missing the alert,
 * username or channel are ignored. A push on the broadcast channel is shown at once on a
 * placeholder chat. Any other push needs the push setting on and at least one account, and uses
 * the first account the iterator returns. A channel equal to that account's own JID is a private
 * message, and any other channel is treated as a room. With no accounts, the device's channel set
 * is replaced by the broadcast channel alone.
 */
package ru.vl.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zeropush.sdk.ZeroPushBroadcastReceiver;

import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.account.AccountItem;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageItem;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.data.message.RegularChat;
import ru.vl.chat.com.xabber.android.data.notification.NotificationManager;
import ru.vl.chat.com.xabber.android.data.roster.RosterContact;
import ru.vl.chat.com.xabber.android.data.roster.RosterManager;

public class IntentReceiver extends ZeroPushBroadcastReceiver {
	@Override
	public void onPushReceived(Context context, Intent intent, Bundle data) {
		Log.d("PushReceived", data.toString());

		String channel;
		String text;
		String username;
		MessageItem messageItem;

		text = data.getString("alert");
		username = data.getString("username");
		channel = data.getString("channel");

		// Every later branch needs all three values, so a payload missing any one of them produces
		// nothing.
		if (text == null || username == null || channel == null) {
			return;
		}

		// This branch comes before the push-notification setting is checked, so broadcasts are
		// shown even when that setting is off.
		if (channel.equals("application_broadcast")) {
			//это почти заглушка. Просто рисуем шторку без более обработки. Поэтому пришили аккаунт и чат левые
			messageItem =
					new MessageItem(
							new RegularChat(
									"application_broadcast",
									"application_broadcast"),
							null,
							channel,
							text,
							null,
							null,
							null,
							null,
							null,
							null,
							true,
							false,
							false,
							false,
							true,
							true,
							false,
							null,
							false);

			NotificationManager.getInstance().onMessageNotification(messageItem, true, true);

		} else {
			if (SettingsManager.isPushNotificationEnabled()) {
				// With no accounts the else branch at the end runs instead.
				if (AccountManager.getInstance().getAccounts().size() > 0) {
					if (AccountManager.getInstance().getAccounts().iterator().hasNext()) {
						String account = AccountManager.getInstance().getAccounts().iterator().next();

						if (account != null) {
							AccountItem accountItem = AccountManager.getInstance().getAccount(account);
							String accountUserName = accountItem.getConnectionSettings().getUserName();

							// Both JIDs are built as name@host from the account's host, so for
							// sender u on host h the sender JID is u@h.
							String accountJid = accountItem.getConnectionSettings().getUserName() + "@" + accountItem.getConnectionSettings().getHost();

							String userJid = username + "@" + accountItem.getConnectionSettings().getHost();

							// A channel equal to the account's own JID marks a personal message;
							// any other channel value goes to the room branch below.
							if (accountJid.equals(channel)) {
								AbstractChat chat = MessageManager.getInstance().getChat(account, userJid);
								// When no chat exists yet and the sender is not in the roster, an
								// unsubscribed contact named after the sender is added before the
								// chat is created.
								if (chat == null) {
									RosterContact rosterContact =
											RosterManager.getInstance().getRosterContact(
													account,
													userJid);

									if (rosterContact == null) {
										RosterContact contact = new RosterContact(account, userJid, username);
										contact.generateAvatarColorId();
										contact.setSubscribed(false);
										RosterManager.getInstance().addRosterContact(contact);
									}
								}
								// The chat is looked up again here because the branch above may
								// have run without creating one.
								chat = MessageManager.getInstance().getOrCreateChat(account, userJid);
								if (chat != null) {
									RosterContact rosterContact =
											RosterManager.getInstance().getRosterContact(
													account,
													userJid);

									// A notification is shown only when there is no roster
									// contact, or when the contact's subscribe value is anything
									// other than 2.
									if (rosterContact == null || rosterContact.getSubscribeValue() != 2) {
										messageItem =
												new MessageItem(
														chat,
														null,
														accountJid,
														text,
														null,
														null,
														null,
														null,
														null,
														null,
														true,
														false,
														false,
														false,
														true,
														true,
														false,
														null,
														false);
										chat.isZeroPushNotificationWasReceived = true;

										NotificationManager.getInstance().onMessageNotification(messageItem, true, true);
									}
								}
							} else

							{ // RoomChat
								// Pushes that the account's own user sent to the room are skipped.
								if (!username.equals(accountUserName)) {
									// The sender is put in front of the text, so sender u and text
									// t give "u: t".
									text = username + ": " + text;

									// The channel value is used as the room name for the lookup.
									RoomChat room = MUCManager.getInstance().getRoomChat(account, channel);

									messageItem =
											new MessageItem(
													room,
													null,
													accountJid,
													text,
													null,
													null,
													null,
													null,
													null,
													null,
													true,
													false,
													false,
													false,
													true,
													true,
													false,
													null,
													false);

									// The lookup can return null, so the flag is set only when a
									// room was found.
									if (room != null) {
										room.isZeroPushNotificationWasReceived = true;
									}

									NotificationManager.getInstance().onMessageNotification(messageItem, true, true);
								}
							}
						}
					}
				} else {//если пришел пуш и авторизации аккаунтов с сервером еще не было, то регистрация на канал application_broadcast

					// The "zero" and "self" values only fill the account and sender fields of the
					// queued item.
					ZeroPushHelper.getInstance().registerChannelSet("zero", "self", "application_broadcast");
				}
			}
		}
	}
}
