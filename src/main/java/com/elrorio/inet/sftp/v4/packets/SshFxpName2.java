/*
 * Parses a listing reply whose entries are SftpName2, each read without a long name.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SSH_FXP_NAME of SFTP v4, whose entries have no long name.
 */
public class SshFxpName2 extends SshFxpName {

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        List names = new ArrayList();
        for (long n = SshUint32.readLongFrom(in); n > 0; n--)
            names.add(SftpName2.readFrom(in));
        SftpPacket packet = new SshFxpName2(names);
        packet.setId(id);
        return packet;
    }

    public SshFxpName2(List names) {
        super(names);
    }
}
