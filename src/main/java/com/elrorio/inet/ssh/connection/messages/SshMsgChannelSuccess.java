/*
 * Reports that a channel request succeeded; the only field after the type byte is the recipient
 * channel, and writing is left to the inherited writeTo.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * SSH_MSG_CHANNEL_SUCCESS (RFC 4254).
 */
public class SshMsgChannelSuccess extends ChannelMessage {

    public static final int TYPE = 99;

    public static SshMsgChannelSuccess readFrom(InputStream in) throws IOException {
        return new SshMsgChannelSuccess(SshUint32.readLongFrom(in));
    }

    public SshMsgChannelSuccess(long recipientChannel) {
        super(TYPE, recipientChannel);
    }
}
