package ru.vl.chat.org.xbill.DNS;

import java.util.EventListener;

/**
 * An interface that can be implemented to receive asynchronous messages from a
 * Resolver.
 *
 * @see Resolver
 * @see ExtendedResolver
 * @see Message
 */

public interface ResolverListener extends EventListener {

/**
 * Called when a response is received.
 * @param id The identifier returned by sendAsync()
 * @param m The response as a Message.
 */
void
receiveMessage(Object id, Message m);

/**
 * Called when an exception is received.
 * @param id The identifier returned by sendAsync()
 * @param e The exception.
 */
void
handleException(Object id, Exception e);

}
