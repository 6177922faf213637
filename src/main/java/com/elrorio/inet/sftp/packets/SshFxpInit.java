/*
 * Models the init packet that opens an SFTP session, carrying a protocol version number instead of
 * a request id. readFrom reads only that version, and writeTo writes the type byte followed by the
 * version without calling super.writeTo. accept forwards the packet to the dispatcher's init
 * callback.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpInit extends SftpPacket implements Dispatchable {

    public static final int TYPE = 1;

    private final int version;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        // readIntFrom is used rather than readLongFrom because the version is kept as an int.
        return new SshFxpInit(SshUint32.readIntFrom(in));
    }

    public SshFxpInit(int version) {
        super(TYPE);
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Writing the fields by hand keeps super.writeTo's id out of this packet, so the output is one
     * type byte followed by the four-byte version.
     */
    public void writeTo(OutputStream out) throws IOException {
        Checks.notNull(out);
        SshByte.writeIntTo(type, out);
        SshUint32.writeIntTo(version, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.notNull(dispatcher);
        return dispatcher.onSshFxpInit(this);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(_prefix);
        buf.append(version);
        return buf.toString();
    }

    private static String _prefix = "".intern();

}
