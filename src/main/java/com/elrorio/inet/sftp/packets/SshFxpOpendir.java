/*
 * Carries an open-directory request made of a request id and a path; readFrom and writeTo handle
 * the path, and accept routes the packet to the dispatcher's opendir handler.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpOpendir extends SftpPacket implements Dispatchable {

    public static final int TYPE = 11;

    private final String path;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        // The path is the only body field and is read right after the id.
        SftpPacket packet = new SshFxpOpendir(SshString.readStringFrom(in));
        packet.setId(id);
        return packet;
    }

    public SshFxpOpendir(String path) {
        super(TYPE);
        Checks.checkNotNull(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(path, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return dispatcher.onSshFxpOpendir(this);
    }

    /**
     * Gives just the path, without the request id.
     */
    public String toString() {
        return path;
    }
}
