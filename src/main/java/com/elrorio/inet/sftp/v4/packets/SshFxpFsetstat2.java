/*
 * Parses a set-attributes-by-handle request: the request id, the handle as a byte string, then
 * version 4 attributes.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpFsetstat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * SSH_FXP_FSETSTAT with SFTP v4 attributes.
 */
public class SshFxpFsetstat2 extends SshFxpFsetstat {

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        byte[] handle = SshString.readByteArrayFrom(in);
        SftpPacket packet = new SshFxpFsetstat2(handle, SftpFileAttributes2.readFrom(in));
        packet.setId(id);
        return packet;
    }

    /**
     * Narrowing the parameter to SftpFileAttributes2 means the parent can only be built here with
     * version 4 attributes.
     */
    public SshFxpFsetstat2(byte[] handle, SftpFileAttributes2 attrs) {
        super(handle, attrs);
    }
}
