/*
 * Lists the archive save modes a message can carry.
 */
package ru.vl.chat.com.xabber.xmpp.archive;

/**
 * Archiving of a message (XEP-0136 save modes): fls (false) keeps nothing.
 */
public enum SaveMode {
    fls,
    body
}
