/*
 * Carries a read request naming an open handle, a byte offset and a length. readFrom and writeTo
 * use the same order: handle string, 64-bit offset, 32-bit length. accept routes the packet to the
 * dispatcher's read handler.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRead extends SftpPacket implements Dispatchable {

    public static final int TYPE = 5;

    private final byte[] handle;
    private final long offset;
    private final int len;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        // The handle is a length-prefixed byte string, kept as bytes rather than text.
        byte[] handle = SshString.readByteArrayFrom(in);
        // The offset is a big-endian 64-bit value; DataInputStream consumes exactly its eight
        // bytes before the length is read.
        long offset = new DataInputStream(in).readLong();
        SftpPacket packet = new SshFxpRead(handle, offset, SshUint32.readIntFrom(in));
        packet.setId(id);
        return packet;
    }

    public SshFxpRead(byte[] handle, long offset, int len) {
        super(TYPE);
        Checks.checkNotNull(handle);
        this.handle = handle;
        this.offset = offset;
        this.len = len;
    }

    public byte[] getHandle() {
        return handle;
    }

    public long getOffset() {
        return offset;
    }

    public int getLen() {
        return len;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeByteArrayTo(handle, out);
        // A fresh DataOutputStream writes the eight offset bytes straight through to out, between
        // the handle and the length.
        new DataOutputStream(out).writeLong(offset);
        SshUint32.writeIntTo(len, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return dispatcher.onSshFxpRead(this);
    }
}
