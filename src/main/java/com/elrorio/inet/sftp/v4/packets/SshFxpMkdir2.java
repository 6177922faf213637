/*
 * Parses a make-directory request carrying version 4 attributes after the id and the path.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpMkdir;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * SSH_FXP_MKDIR with SFTP v4 attributes.
 */
public class SshFxpMkdir2 extends SshFxpMkdir {

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        String path = SshString.readStringFrom(in);
        SftpPacket packet = new SshFxpMkdir2(path, SftpFileAttributes2.readFrom(in));
        packet.setId(id);
        return packet;
    }

    /**
     * The inherited writeTo calls attrs.writeTo, which runs SftpFileAttributes2.writeTo here, so
     * the output uses the version 4 layout.
     */
    public SshFxpMkdir2(String path, SftpFileAttributes2 attrs) {
        super(path, attrs);
    }
}
