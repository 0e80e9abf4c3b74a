package ru.vl.chat.org.xbill.DNS;

import java.io.IOException;
import java.util.List;

/**
 * A interface to a DNS server that can send messages and receive responses.
 *
 * @see SimpleResolver
 * @see ExtendedResolver
 */

public interface Resolver {

/**
 * Sets the port to communicate with on the server
 * @param port The port to send messages to
 */
void
setPort(int port);

/**
 * Enables or disables TCP connections to the host
 * @param flag A value indicating whether to use TCP for this connection
 */
void
setTCP(boolean flag);

/**
 * Controls whether messages can be truncated, and therefore whether
 * responses can be returned over UDP.
 * @param flag A value indicating whether truncation should be ignored
 * and a small response be returned (true) or whether a full response
 * should be attempted using TCP (false).
 */
void
setIgnoreTruncation(boolean flag);

/**
 * Sets the EDNS version used on outgoing messages.
 * @param level The EDNS level to use.  0 indicates EDNS0 and -1 indicates no
 * EDNS.
 * @throws IllegalArgumentException An invalid level was indicated.
 */
void setEDNS(int level);

/**
 * Sets the EDNS information on outgoing messages.  Using this method
 * overrides previous EDNS settings.
 * @param level The EDNS level to use.  0 indicates EDNS0 and -1 indicates no
 * EDNS.
 * @param payloadSize The maximum DNS packet size that this host is capable
 * of receiving over UDP.
 * @param flags EDNS extended flags to be set in the OPT record.
 * @param options EDNS options to be set in the OPT record, specified as a
 * List of OPTRecord.Option elements.
 * @throws IllegalArgumentException An invalid field was specified.
 * @see OPTRecord
 */
void setEDNS(int level, int payloadSize, int flags, List options);

/** Sets the TSIG key that messages will be signed with */
void setTSIGKey(TSIG key);

/**
 * Sets the TCP timeout to the specified number of seconds
 * @param secs The number of seconds in the timeout
 */
void setTimeout(int secs);

/**
 * Sets the TCP timeout to the specified values
 * @param secs The number of seconds in the timeout
 * @param msecs The number of milliseconds, in addition to secs, in
 * the timeout.
 */
void setTimeout(int secs, int msecs);

/**
 * Sends a message and waits for a response.  Multiple attempts (and
 * multiple servers) may be used depending on the resolver
 * implementation and options.
 * @param query The query to send
 * @return The response
 * @throws IOException An error occurred while sending or receiving the message.
 */
Message
send(Message query) throws IOException;

/**
 * Asychronously sends a message, with a listener that is called on completion.
 * @param query The query to send
 * @param listener The object containing the callbacks.
 * @return An identifier, which is also a parameter in the callback
 */
Object
sendAsync(Message query, ResolverListener listener);

}
