/*
 * Encodes and decodes SSH_MSG_DISCONNECT, holding its reason code and a description that is never
 * null.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_DISCONNECT: a reason code and a description (RFC 4253, 11.1).
 */
public class SshMsgDisconnect extends Message {

    public static final int TYPE = 1;

    /**
     * Reading starts at the reason code, so the type byte must already have been consumed. The
     * language tag is read only to move past it and is then dropped.
     */
    public static SshMsgDisconnect readFrom(InputStream in) throws IOException {
        long reason = SshUint32.readLongFrom(in);
        String description = SshString.readStringFrom(in);
        SshString.readStringFrom(in);
        return new SshMsgDisconnect(reason, description);
    }

    private final long reasonCode;
    private final String description;

    public SshMsgDisconnect(long reasonCode, String description) {
        super(TYPE);
        this.reasonCode = reasonCode;
        // A null description is stored as "", so writeTo and toString never handle null.
        this.description = description == null ? "" : description;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshUint32.writeLongTo(reasonCode, out);
        SshString.writeStringTo(description, out);
        // An empty language tag is always sent.
        SshString.writeStringTo("", out);
    }

    public String toString() {
        return "SSH_MSG_DISCONNECT " + reasonCode + " " + description;
    }
}
