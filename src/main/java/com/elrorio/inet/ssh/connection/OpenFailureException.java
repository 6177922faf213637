/*
 * Turns a peer's channel-open failure message into an exception, using its additional info as the
 * message and keeping its reason code.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenFailure;

public class OpenFailureException extends ConnectionException {
    private final long reasonCode;

    public OpenFailureException(SshMsgChannelOpenFailure message) {
        super(message.getAdditionalInfo());
        reasonCode = message.getReasonCode();
    }

    public long getReasonCode() {
        return reasonCode;
    }
}
