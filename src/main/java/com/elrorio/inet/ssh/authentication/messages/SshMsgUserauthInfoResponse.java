/*
 * Carries the answers to keyboard-interactive prompts as raw byte strings: a uint32 count, then
 * that many SSH strings, read and written in the same order. Answer i belongs to prompt i of the
 * request.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_USERAUTH_INFO_RESPONSE: one answer for each prompt (RFC 4256, 3.4).
 */
public class SshMsgUserauthInfoResponse extends Message {

    public static final int TYPE = 61;

    public static SshMsgUserauthInfoResponse readFrom(InputStream in) throws IOException {
        // The count sizes the outer array; each inner array comes from one length-prefixed string,
        // so three answers mean three reads.
        byte[][] responses = new byte[SshUint32.readIntFrom(in)][];
        for (int i = 0; i < responses.length; i++)
            responses[i] = SshString.readByteArrayFrom(in);
        return new SshMsgUserauthInfoResponse(responses);
    }

    /**
     * Kept as bytes, so whoever builds the answers chooses their encoding.
     */
    private final byte[][] responses;

    public SshMsgUserauthInfoResponse(byte[][] responses) {
        super(TYPE);
        this.responses = responses;
    }

    public byte[][] getResponses() {
        return responses;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshUint32.writeIntTo(responses.length, out);
        for (int i = 0; i < responses.length; i++)
            SshString.writeByteArrayTo(responses[i], out);
    }

    public String toString() {
        return "SSH_MSG_USERAUTH_INFO_RESPONSE " + responses.length + " responses";
    }
}
