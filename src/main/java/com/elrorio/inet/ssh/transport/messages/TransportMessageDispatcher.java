package com.elrorio.inet.ssh.transport.messages;

/**
 * Handles the messages of the transport layer itself (RFC 4253, 11).
 */
public interface TransportMessageDispatcher {

    boolean onSshMsgIgnore(SshMsgIgnore message);

    boolean onSshMsgUnknown(SshMsgUnknown message);
}
