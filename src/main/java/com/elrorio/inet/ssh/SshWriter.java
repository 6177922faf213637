/*
 * A DataOutputStream that adds writers for SSH uint32 and string fields. They write through this
 * stream, so their output mixes with the inherited write methods in call order.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes SSH wire types (RFC 4251, 5) to a stream.
 */
public class SshWriter extends DataOutputStream {

    public SshWriter(OutputStream out) {
        super(out);
    }

    public void writeUint32(long value) throws IOException {
        SshUint32.writeLongTo(value, this);
    }

    /**
     * The byte[] form writes the bytes as given, with no character encoding.
     */
    public void writeString(byte[] data) throws IOException {
        SshString.writeByteArrayTo(data, this);
    }

    public void writeString(String text) throws IOException {
        SshString.writeStringTo(text, this);
    }
}
