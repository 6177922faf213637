/*
 * Request to open a channel, naming its type, the sender's channel number, and the window and
 * largest packet the sender will accept, followed by type-specific data. Dispatcher picks the
 * handler by getChannelType, and replies are addressed to getSenderChannel. It extends Message
 * rather than ChannelMessage because no recipient channel exists yet.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_CHANNEL_OPEN: channel type, sender channel, window, packet size and the type's data (RFC 4254, 5.1).
 */
public class SshMsgChannelOpen extends Message {

    public static final int TYPE = 90;

    public static SshMsgChannelOpen readFrom(InputStream in) throws IOException {
        String channelType = SshString.readStringFrom(in);
        long sender = SshUint32.readLongFrom(in);
        long window = SshUint32.readLongFrom(in);
        long packet = SshUint32.readLongFrom(in);
        // The type-specific data has no length prefix, so it is whatever remains of the stream;
        // InputStream.readAllBytes needs Java 9 or later.
        return new SshMsgChannelOpen(channelType, sender, window, packet, in.readAllBytes());
    }

    private final String channelType;
    private final long senderChannel;
    private final long initialWindowSize;
    private final long maxPacketSize;
    private final byte[] data;

    public SshMsgChannelOpen(String channelType, long senderChannel, long initialWindowSize, long maxPacketSize, byte[] data) {
        super(TYPE);
        this.channelType = channelType;
        this.senderChannel = senderChannel;
        this.initialWindowSize = initialWindowSize;
        this.maxPacketSize = maxPacketSize;
        this.data = data;
    }

    public String getChannelType() {
        return channelType;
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

    public byte[] getData() {
        return data;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(channelType, out);
        SshUint32.writeLongTo(senderChannel, out);
        SshUint32.writeLongTo(initialWindowSize, out);
        SshUint32.writeLongTo(maxPacketSize, out);
        // Written raw, matching readFrom, so the reader gets exactly these trailing bytes; an
        // empty array adds nothing.
        out.write(data);
    }

    public String toString() {
        // E.g. "SSH_MSG_CHANNEL_OPEN session 0".
        return "SSH_MSG_CHANNEL_OPEN " + channelType + " " + senderChannel;
    }
}
