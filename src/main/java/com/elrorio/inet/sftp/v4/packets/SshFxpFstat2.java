/*
 * Adds a word of requested attribute bits to the handle-based stat request. readFrom reads that
 * word after the handle, and writeTo appends it after the parent's output.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpFstat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_FXP_FSTAT of SFTP v4: the handle, then the attributes asked for.
 */
public class SshFxpFstat2 extends SshFxpFstat {

    private final AttributePresenceFlags2 flags;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        byte[] handle = SshString.readByteArrayFrom(in);
        // The word is read as a plain int and kept in AttributePresenceFlags2 without any check of
        // which bits are set.
        SftpPacket packet = new SshFxpFstat2(handle, new AttributePresenceFlags2(SshUint32.readIntFrom(in)));
        packet.setId(id);
        return packet;
    }

    public SshFxpFstat2(byte[] handle, AttributePresenceFlags2 flags) {
        super(handle);
        Checks.checkNotNull(flags);
        this.flags = flags;
    }

    public void writeTo(OutputStream out) throws IOException {
        // super.writeTo must run first so that the flags follow the handle.
        super.writeTo(out);
        SshUint32.writeIntTo(flags.getFlags(), out);
    }
}
