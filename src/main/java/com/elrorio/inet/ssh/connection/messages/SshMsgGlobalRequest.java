/*
 * Carries a request that applies to the whole connection rather than to one channel: a name, a
 * want-reply flag and opaque data. readFrom parses what follows the type byte, and writeTo writes
 * the same fields back in the same order after the type.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_GLOBAL_REQUEST: request name, want reply and the request's data (RFC 4254, 4).
 */
public class SshMsgGlobalRequest extends Message {

    public static final int TYPE = 80;

    public static SshMsgGlobalRequest readFrom(InputStream in) throws IOException {
        String name = SshString.readStringFrom(in);
        // Any byte from 1 to 255 reads as true; end of stream reads as false.
        boolean wantReply = in.read() > 0;
        return new SshMsgGlobalRequest(name, wantReply, in.readAllBytes());
    }

    private final String requestName;
    private final boolean wantReply;
    /**
     * Everything after the flag, up to the end of the payload, written back unchanged.
     */
    private final byte[] data;

    public SshMsgGlobalRequest(String requestName, boolean wantReply, byte[] data) {
        super(TYPE);
        this.requestName = requestName;
        this.wantReply = wantReply;
        this.data = data;
    }

    public boolean wantReply() {
        return wantReply;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(requestName, out);
        (wantReply ? SshBoolean.TRUE : SshBoolean.FALSE).writeTo(out);
        out.write(data);
    }

    public String toString() {
        return "SSH_MSG_GLOBAL_REQUEST " + requestName;
    }
}
