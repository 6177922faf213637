/*
 * Models the file-attributes reply packet, which pairs a request id with an SftpFileAttributes
 * value. readFrom reads the id as an unsigned 32-bit value, then the attributes, and sets the id
 * on the new packet afterwards. writeTo writes the base packet fields through super before the
 * attributes, so reading and writing keep the same field order.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpAttrs extends SftpPacket {

    public static final int TYPE = 105;

    private final SftpFileAttributes attrs;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        SftpPacket packet = new SshFxpAttrs(SftpFileAttributes.readFrom(in));
        packet.setId(id);
        return packet;
    }

    public SshFxpAttrs(SftpFileAttributes attrs) {
        super(TYPE);
        // Rejecting null here lets writeTo and toString use attrs without further checks.
        Checks.notNull(attrs);
        this.attrs = attrs;
    }

    public SftpFileAttributes getAttrs() {
        return attrs;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        attrs.writeTo(out);
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer(_prefix);
        buf.append(attrs);
        return buf.toString();
    }

    private static String _prefix = "".intern();

}
