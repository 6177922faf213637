/*
 * Carries a server's authentication banner text. readFrom parses the body after the type, and
 * writeTo writes the type through the superclass, then the same two string fields.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_USERAUTH_BANNER: a text to show before authentication (RFC 4252, 5.4).
 */
public class SshMsgUserauthBanner extends Message {

    public static final int TYPE = 53;

    public static SshMsgUserauthBanner readFrom(InputStream in) throws IOException {
        String message = SshString.readStringFrom(in);
        // The second field, the language tag, is read and dropped.
        SshString.readStringFrom(in);
        return new SshMsgUserauthBanner(message);
    }

    private final String message;

    public SshMsgUserauthBanner(String message) {
        super(TYPE);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(message, out);
        // The language tag is written empty so the field count still matches readFrom.
        SshString.writeStringTo("", out);
    }

    public String toString() {
        return "SSH_MSG_USERAUTH_BANNER " + message;
    }
}
