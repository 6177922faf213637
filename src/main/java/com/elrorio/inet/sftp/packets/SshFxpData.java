/*
 * Models a data reply that carries a block of bytes with a request id. Every public constructor
 * copies the caller's bytes into a private array, which writeTo writes as an SSH string after the
 * base fields. toString returns only a fixed prefix, never the data itself.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpData extends SftpPacket {

    public static final int TYPE = 103;

    private final byte[] data;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        return new SshFxpData(SshUint32.readLongFrom(in), SshString.readByteArrayFrom(in));
    }

    private SshFxpData(long id, byte[] data) {
        this(data);
        setId(id);
    }

    public SshFxpData(byte[] data) {
        // A null array fails here with NullPointerException when data.length is read.
        this(data, 0, data.length);
    }

    public SshFxpData(byte[] data, int off, int len) {
        super(TYPE);
        // A negative len throws NegativeArraySizeException before any copy; if off plus len goes
        // past the source array, arraycopy throws IndexOutOfBoundsException.
        this.data = new byte[len];
        System.arraycopy(data, off, this.data, 0, this.data.length);
    }

    public byte[] getData() {
        return data;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeByteArrayTo(data, out);
    }

    public String toString() {
        return _prefix;
    }

    private static String _prefix = "".intern();

}
