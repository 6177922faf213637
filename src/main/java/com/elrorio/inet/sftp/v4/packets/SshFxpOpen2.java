/*
 * Parses an open request with version 4 attributes, splitting the flags word the same way its
 * parent does.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpOpen;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * SSH_FXP_OPEN with SFTP v4 attributes.
 */
public class SshFxpOpen2 extends SshFxpOpen {

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        String fileName = SshString.readStringFrom(in);
        int flags = SshUint32.readIntFrom(in);
        // The low two bits become the access mask and the rest the open flags, so the inherited
        // writeTo merges them back into one word.
        SftpPacket packet = new SshFxpOpen2(fileName, new JFileOpenFlags(flags & ~3), new JAcl.Mask(flags & 3),
                SftpFileAttributes2.readFrom(in));
        packet.setId(id);
        return packet;
    }

    public SshFxpOpen2(String fileName, JFileOpenFlags flags, JAcl.Mask accessType, SftpFileAttributes2 attrs) {
        super(fileName, flags, accessType, attrs);
    }
}
