/*
 * A listing reply holding SftpName entries in an array: readFrom reads a count, then that many
 * entries, and writeTo writes the count followed by each entry.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SshFxpName extends SftpPacket {

    public static final int TYPE = 104;

    private final SftpName[] names;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        List names = new ArrayList();
        // The count is read as an unsigned value into a long; a count of 0 yields an empty reply.
        for (long n = SshUint32.readLongFrom(in); n > 0; n--)
            names.add(SftpName.readFrom(in));
        SftpPacket packet = new SshFxpName(names);
        packet.setId(id);
        return packet;
    }

    public SshFxpName(List names) {
        super(TYPE);
        Checks.checkNotNull(names);
        // toArray copies the list into a new array, so later changes to the list do not reach the
        // packet.
        this.names = (SftpName[]) names.toArray(new SftpName[names.size()]);
    }

    public SftpName[] getNames() {
        return names;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshUint32.writeIntTo(names.length, out);
        for (int i = 0; i < names.length; i++)
            names[i].writeTo(out);
    }
}
