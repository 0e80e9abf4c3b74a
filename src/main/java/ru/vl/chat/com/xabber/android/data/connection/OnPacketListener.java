/*
 * bareAddress is the sender without its resource. Every incoming packet arrives here, so
 * implementations filter by packet type themselves.
 */
package ru.vl.chat.com.xabber.android.data.connection;

import org.jivesoftware.smack.packet.Packet;

/**
 * Manager listener: a packet came in (UI thread). Messages come as the project's Message.
 */
public interface OnPacketListener {

    void onPacket(String account, String bareAddress, Packet packet);
}
