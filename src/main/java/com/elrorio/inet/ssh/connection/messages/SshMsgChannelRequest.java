/*
 * Carries a channel request between the two sides of the connection layer. readFrom parses the
 * fields that follow the type byte, and writeTo writes them after super.writeTo has written the
 * type and the recipient channel, so a message that is written and read back keeps the same
 * fields. The type-specific data stays an opaque byte array that takes up the rest of the payload.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_CHANNEL_REQUEST: request type, want reply and the type's data (RFC 4254, 5.4).
 */
public class SshMsgChannelRequest extends ChannelMessage {

    public static final int TYPE = 98;

    public static SshMsgChannelRequest readFrom(InputStream in) throws IOException {
        long recipient = SshUint32.readLongFrom(in);
        String requestType = SshString.readStringFrom(in);
        // The want-reply boolean is one byte: any value from 1 to 255 reads as true, and end of
        // stream (-1) reads as false.
        boolean wantReply = in.read() > 0;
        return new SshMsgChannelRequest(recipient, requestType, wantReply, in.readAllBytes());
    }

    private final String requestType;
    private final boolean wantReply;
    private final byte[] data;

    public SshMsgChannelRequest(long recipientChannel, String requestType, boolean wantReply, byte[] data) {
        super(TYPE, recipientChannel);
        this.requestType = requestType;
        this.wantReply = wantReply;
        this.data = data;
    }

    public String getRequestType() {
        return requestType;
    }

    public boolean wantReply() {
        return wantReply;
    }

    public byte[] getData() {
        return data;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(requestType, out);
        (wantReply ? SshBoolean.TRUE : SshBoolean.FALSE).writeTo(out);
        out.write(data);
    }

    public String toString() {
        return "SSH_MSG_CHANNEL_REQUEST " + getRecipientChannel() + " " + requestType;
    }
}
