/*
 * Carries a server's request that the user change an expired password: a prompt string, then a
 * language tag, which readFrom drops and writeTo writes empty.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_USERAUTH_PASSWD_CHANGEREQ: the password has expired (RFC 4252, 8).
 */
public class SshMsgUserauthPasswdChangeReq extends Message {

    public static final int TYPE = 60;

    public static SshMsgUserauthPasswdChangeReq readFrom(InputStream in) throws IOException {
        String prompt = SshString.readStringFrom(in);
        // The language tag, read and dropped.
        SshString.readStringFrom(in);
        return new SshMsgUserauthPasswdChangeReq(prompt);
    }

    /**
     * The text to show when asking for the new password.
     */
    private final String prompt;

    public SshMsgUserauthPasswdChangeReq(String prompt) {
        super(TYPE);
        this.prompt = prompt;
    }

    public String getPromt() {
        return prompt;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(prompt, out);
        // Empty language tag, kept so the layout matches readFrom.
        SshString.writeStringTo("", out);
    }

    public String toString() {
        return "SSH_MSG_USERAUTH_PASSWD_CHANGEREQ " + prompt;
    }
}
