/*
 * Accepts a channel open. The recipient is the opener's channel number and the sender is the
 * accepting side's own number, followed by the window and packet size the accepter grants and raw
 * trailing data. SessionClient takes the sender, window and packet size as the remote values of
 * its Channel$Parameters, and RemotePort sends one for each forwarded connection.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_CHANNEL_OPEN_CONFIRMATION (RFC 4254, 5.1).
 */
public class SshMsgChannelOpenConfirmation extends ChannelMessage {

    public static final int TYPE = 91;

    public static SshMsgChannelOpenConfirmation readFrom(InputStream in) throws IOException {
        long recipient = SshUint32.readLongFrom(in);
        long sender = SshUint32.readLongFrom(in);
        long window = SshUint32.readLongFrom(in);
        long packet = SshUint32.readLongFrom(in);
        // All remaining bytes become the trailing data, since it has no length prefix.
        return new SshMsgChannelOpenConfirmation(recipient, sender, window, packet, in.readAllBytes());
    }

    private final long senderChannel;
    private final long initialWindowSize;
    private final long maxPacketSize;
    private final byte[] data;

    public SshMsgChannelOpenConfirmation(long recipientChannel, long senderChannel, long initialWindowSize, long maxPacketSize, byte[] data) {
        super(TYPE, recipientChannel);
        this.senderChannel = senderChannel;
        this.initialWindowSize = initialWindowSize;
        this.maxPacketSize = maxPacketSize;
        this.data = data;
    }

    public long getSenderChannel() {
        return senderChannel;
    }

    public long getInitialWindowSize() {
        return initialWindowSize;
    }

    public long getMaxPacketSize() {
        return maxPacketSize;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshUint32.writeLongTo(senderChannel, out);
        SshUint32.writeLongTo(initialWindowSize, out);
        SshUint32.writeLongTo(maxPacketSize, out);
        // Written raw with no length prefix, matching readFrom.
        out.write(data);
    }
}
