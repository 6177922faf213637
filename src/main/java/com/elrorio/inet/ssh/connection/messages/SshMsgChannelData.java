/*
 * Channel data message: the recipient channel, then the payload as a length-prefixed string.
 * Channel.handle appends a received payload to its buffer, and Channel's output stream builds one
 * per chunk, each no larger than the peer's window and packet size.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_CHANNEL_DATA (RFC 4254, 5.2).
 */
public class SshMsgChannelData extends ChannelMessage {

    public static final int TYPE = 94;

    public static SshMsgChannelData readFrom(InputStream in) throws IOException {
        long recipient = SshUint32.readLongFrom(in);
        return new SshMsgChannelData(recipient, SshString.readByteArrayFrom(in));
    }

    private final byte[] data;

    public SshMsgChannelData(long recipientChannel, byte[] data) {
        super(TYPE, recipientChannel);
        // The array is kept as given, not copied, so the caller must not change it afterwards.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeByteArrayTo(data, out);
    }
}
