/*
 * Carries an SFTP v4 STAT request: the inherited path request plus a uint32 word of attribute
 * flags. readFrom reads id, path and flags, and writeTo appends the flags after the superclass
 * fields in that same position.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpStat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_FXP_STAT of SFTP v4: the path, then the attributes asked for.
 */
public class SshFxpStat2 extends SshFxpStat {

    /**
     * Which attributes the reply should carry; never null, as the constructor checks.
     */
    private final AttributePresenceFlags2 flags;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        String path = SshString.readStringFrom(in);
        // The flags word directly follows the path; it is read as a signed int and wrapped as it
        // is.
        SftpPacket packet = new SshFxpStat2(path, new AttributePresenceFlags2(SshUint32.readIntFrom(in)));
        packet.setId(id);
        return packet;
    }

    public SshFxpStat2(String path, AttributePresenceFlags2 flags) {
        super(path);
        Checks.checkNotNull(flags);
        this.flags = flags;
    }

    public void writeTo(OutputStream out) throws IOException {
        // The superclass fields go first so the flags land last, where readFrom expects them after
        // the path.
        super.writeTo(out);
        SshUint32.writeIntTo(flags.getFlags(), out);
    }
}
