/*
 * Accepts a global request and keeps everything after the type byte as opaque reply data, which
 * readFrom and writeTo pass through unchanged.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_REQUEST_SUCCESS with the request's reply data (RFC 4254, 4).
 */
public class SshMsgRequestSuccess extends Message {

    public static final int TYPE = 81;

    public static SshMsgRequestSuccess readFrom(InputStream in) throws IOException {
        return new SshMsgRequestSuccess(in.readAllBytes());
    }

    /**
     * Empty when the payload ends right after the type byte, because readAllBytes then returns an
     * empty array.
     */
    private final byte[] data;

    public SshMsgRequestSuccess(byte[] data) {
        super(TYPE);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        out.write(data);
    }
}
