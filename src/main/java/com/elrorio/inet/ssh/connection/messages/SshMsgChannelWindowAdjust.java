/*
 * Grants the peer more window space on a channel. readFrom takes the recipient channel and then
 * the byte count, each as a uint32, and writeTo writes the count after the fields ChannelMessage
 * writes, in the same order.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_CHANNEL_WINDOW_ADJUST: bytes the recipient may send more (RFC 4254, 5.2).
 */
public class SshMsgChannelWindowAdjust extends ChannelMessage {

    public static final int TYPE = 93;

    public static SshMsgChannelWindowAdjust readFrom(InputStream in) throws IOException {
        long recipient = SshUint32.readLongFrom(in);
        return new SshMsgChannelWindowAdjust(recipient, SshUint32.readLongFrom(in));
    }

    /**
     * Held as a long so the whole unsigned 32-bit range fits.
     */
    private final long bytesToAdd;

    public SshMsgChannelWindowAdjust(long recipientChannel, long bytesToAdd) {
        super(TYPE, recipientChannel);
        this.bytesToAdd = bytesToAdd;
    }

    public long getBytesToAdd() {
        return bytesToAdd;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshUint32.writeLongTo(bytesToAdd, out);
    }
}
