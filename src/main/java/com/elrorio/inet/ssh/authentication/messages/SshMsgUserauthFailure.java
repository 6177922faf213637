/*
 * Represents a server's refusal of an authentication request. readFrom splits the comma-separated
 * name-list into method names and reads the partial-success boolean, and writeTo joins the names
 * back with commas and writes the flag in the same order.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_USERAUTH_FAILURE: the methods that can continue, and partial success (RFC 4252, 5.1).
 */
public class SshMsgUserauthFailure extends Message {

    public static final int TYPE = 51;

    public static SshMsgUserauthFailure readFrom(InputStream in) throws IOException {
        String methods = SshString.readStringFrom(in);
        // Any byte above 0 counts as TRUE, and -1 from a finished stream counts as FALSE.
        // "password,publickey" splits into two names.
        return new SshMsgUserauthFailure(Strings.split(methods, ",", false), in.read() > 0);
    }

    private final String[] methods;
    private final boolean partialSuccess;

    public SshMsgUserauthFailure(String[] methods, boolean partialSuccess) {
        super(TYPE);
        this.methods = methods;
        this.partialSuccess = partialSuccess;
    }

    public String[] getMethods() {
        return methods;
    }

    public boolean isPartialSuccess() {
        return partialSuccess;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        // Joining with commas rebuilds the name-list that readFrom splits.
        SshString.writeStringTo(String.join(",", methods), out);
        (partialSuccess ? SshBoolean.TRUE : SshBoolean.FALSE).writeTo(out);
    }

    public String toString() {
        return "SSH_MSG_USERAUTH_FAILURE " + String.join(",", methods) + (partialSuccess ? " partial success" : "");
    }
}
