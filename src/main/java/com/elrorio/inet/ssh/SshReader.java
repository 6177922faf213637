/*
 * A DataInputStream that adds readers for SSH uint32 and string fields. They read through this
 * stream, so they share one position with the inherited read methods.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads SSH wire types (RFC 4251, 5) from a stream.
 */
public class SshReader extends DataInputStream {

    public SshReader(InputStream in) {
        super(in);
    }

    /**
     * A long holds every uint32 value without turning negative.
     */
    public long readUint32() throws IOException {
        return SshUint32.readLongFrom(this);
    }

    public byte[] readStringAsByteArray() throws IOException {
        return SshString.readByteArrayFrom(this);
    }

    public String readString() throws IOException {
        return SshString.readStringFrom(this);
    }
}
