/*
 * Channel EOF message; it carries only the recipient channel, which is all readFrom reads.
 * Channel's output stream sends it on close, and receiving one ends the channel's input.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * SSH_MSG_CHANNEL_EOF (RFC 4254).
 */
public class SshMsgChannelEof extends ChannelMessage {

    public static final int TYPE = 96;

    public static SshMsgChannelEof readFrom(InputStream in) throws IOException {
        return new SshMsgChannelEof(SshUint32.readLongFrom(in));
    }

    public SshMsgChannelEof(long recipientChannel) {
        super(TYPE, recipientChannel);
    }
}
