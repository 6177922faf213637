/*
 * Carries a write request made of an open handle, a byte offset and the data to write. readFrom
 * and writeTo keep the order handle, 64-bit offset, data. accept routes the packet to the
 * dispatcher's write handler.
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

public class SshFxpWrite extends SftpPacket implements Dispatchable {

    public static final int TYPE = 6;

    private final byte[] handle;
    private final long offset;
    private final byte[] data;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        byte[] handle = SshString.readByteArrayFrom(in);
        // Handle and data are both length-prefixed byte strings, and the fixed eight-byte offset
        // sits between them, so the order of these reads cannot change.
        long offset = new DataInputStream(in).readLong();
        SftpPacket packet = new SshFxpWrite(handle, offset, SshString.readByteArrayFrom(in));
        packet.setId(id);
        return packet;
    }

    public SshFxpWrite(byte[] handle, long offset, byte[] data) {
        super(TYPE);
        Checks.checkNotNull(handle);
        Checks.checkNotNull(data);
        this.handle = handle;
        this.offset = offset;
        this.data = data;
    }

    public byte[] getHandle() {
        return handle;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Returns the held array itself rather than a copy.
     */
    public byte[] getData() {
        return data;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeByteArrayTo(handle, out);
        // The offset goes through a fresh DataOutputStream, which writes its eight bytes straight
        // to out before the data string.
        new DataOutputStream(out).writeLong(offset);
        SshString.writeByteArrayTo(data, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return dispatcher.onSshFxpWrite(this);
    }
}
