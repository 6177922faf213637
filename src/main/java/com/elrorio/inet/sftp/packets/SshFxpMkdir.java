/*
 * Carries a make-directory request. readFrom parses the request id, path and attributes, and
 * writeTo emits path and attributes after whatever SftpPacket.writeTo writes. accept hands the
 * packet to the dispatcher's mkdir handler.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpMkdir extends SftpPacket implements Dispatchable {

    public static final int TYPE = 14;

    private final String path;
    private final SftpFileAttributes attrs;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        // The constructor takes no id, so the id is set once the packet is built.
        long id = SshUint32.readLongFrom(in);
        String path = SshString.readStringFrom(in);
        SftpPacket packet = new SshFxpMkdir(path, SftpFileAttributes.readFrom(in));
        packet.setId(id);
        return packet;
    }

    public SshFxpMkdir(String path, SftpFileAttributes attrs) {
        super(TYPE);
        Checks.checkNotNull(path);
        Checks.checkNotNull(attrs);
        this.path = path;
        this.attrs = attrs;
    }

    public String getPath() {
        return path;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(path, out);
        attrs.writeTo(out);
    }

    /**
     * The dispatcher picks its mkdir handler through this call, and the packet that handler
     * returns is passed back as the reply.
     */
    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return dispatcher.onSshFxpMkdir(this);
    }

    public String toString() {
        return path;
    }
}
