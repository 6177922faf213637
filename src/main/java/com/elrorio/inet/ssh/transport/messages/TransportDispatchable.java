package com.elrorio.inet.ssh.transport.messages;

/**
 * A message that the transport layer handles itself.
 */
public interface TransportDispatchable {

    /** Returns whether the dispatcher consumed the message. */
    boolean accept(TransportMessageDispatcher dispatcher);
}
