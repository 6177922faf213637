package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.transport.Message;

/**
 * Answers the peer's SSH_MSG_CHANNEL_OPEN of one channel type.
 */
public interface ChannelRequestHandler {

    /** The confirmation or failure to send; null when the handler has answered itself. */
    Message handle(SshMsgChannelOpen request, Connection connection);
}
