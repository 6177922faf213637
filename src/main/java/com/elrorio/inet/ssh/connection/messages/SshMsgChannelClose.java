/*
 * Channel close message; it carries only the recipient channel, which is all readFrom reads from
 * the stream. Channel sends one from close and closes itself on receiving one.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * SSH_MSG_CHANNEL_CLOSE (RFC 4254).
 */
public class SshMsgChannelClose extends ChannelMessage {

    public static final int TYPE = 97;

    public static SshMsgChannelClose readFrom(InputStream in) throws IOException {
        return new SshMsgChannelClose(SshUint32.readLongFrom(in));
    }

    public SshMsgChannelClose(long recipientChannel) {
        super(TYPE, recipientChannel);
    }
}
