package ru.vl.chat.com.xabber.android.data.message;

/**
 * Kind of a service entry in a chat; a message with an action is shown but never stored.
 */
public enum ChatAction {
}
