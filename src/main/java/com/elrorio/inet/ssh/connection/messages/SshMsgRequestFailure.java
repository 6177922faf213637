/*
 * Refuses a global request; the message has no fields after the type byte, so readFrom reads
 * nothing from the stream.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;

import java.io.InputStream;

/**
 * SSH_MSG_REQUEST_FAILURE (RFC 4254, 4).
 */
public class SshMsgRequestFailure extends Message {

    public static final int TYPE = 82;

    public static SshMsgRequestFailure readFrom(InputStream in) {
        return new SshMsgRequestFailure();
    }

    public SshMsgRequestFailure() {
        super(TYPE);
    }
}
