/*
 * Negative reply to a channel request; it carries only the recipient channel. Channel sends one
 * for requests it does not handle, and receiving one makes sendRequest return false.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * SSH_MSG_CHANNEL_FAILURE (RFC 4254).
 */
public class SshMsgChannelFailure extends ChannelMessage {

    public static final int TYPE = 100;

    public static SshMsgChannelFailure readFrom(InputStream in) throws IOException {
        return new SshMsgChannelFailure(SshUint32.readLongFrom(in));
    }

    public SshMsgChannelFailure(long recipientChannel) {
        super(TYPE, recipientChannel);
    }
}
