/*
 * Reads an SFTP v4 SETSTAT body (request id, path, then attributes in the v4 layout) and builds
 * the packet from them.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpSetstat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * SSH_FXP_SETSTAT with SFTP v4 attributes.
 */
public class SshFxpSetstat2 extends SshFxpSetstat {

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        String path = SshString.readStringFrom(in);
        SftpPacket packet = new SshFxpSetstat2(path, SftpFileAttributes2.readFrom(in));
        // The id comes first on the wire but is set after construction, because the constructor
        // takes only the path and attributes.
        packet.setId(id);
        return packet;
    }

    public SshFxpSetstat2(String path, SftpFileAttributes2 attrs) {
        super(path, attrs);
    }
}
