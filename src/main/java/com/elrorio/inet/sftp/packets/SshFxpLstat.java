/*
 * Models an lstat request that asks for the attributes of a path given as a string. readFrom reads
 * the id, then the path, and sets the id on the new packet. writeTo appends the path as an SSH
 * string after the base fields, and accept hands the packet to the dispatcher's lstat callback.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpLstat extends SftpPacket implements Dispatchable {

    public static final int TYPE = 7;

    private final String path;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        // The path is read as a string rather than raw bytes, unlike the handle-based packets.
        SftpPacket packet = new SshFxpLstat(SshString.readStringFrom(in));
        packet.setId(id);
        return packet;
    }
    
    public SshFxpLstat(String path) {
        super(TYPE);
        // A null path is rejected so that writeTo and toString can use it directly.
        Checks.notNull(path);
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
        Checks.notNull(dispatcher);
        return dispatcher.onSshFxpLstat(this);
    }
    
    public String toString() {
        // The path is appended to the fixed prefix unchanged.
        StringBuffer buf = new StringBuffer(_prefix);
        buf.append(path);
        return buf.toString();
    }

    private static String _prefix = "".intern();

}
