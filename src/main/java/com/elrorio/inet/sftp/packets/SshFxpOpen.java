/*
 * Carries an open-file request whose single flags word is split on read into open flags and an
 * access mask, and merged again on write. readFrom parses the id, the file name, the flags word
 * and the attributes in that order. accept hands the packet to the dispatcher's open handler.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_FXP_OPEN. Its flags READ (1) and WRITE (2) are the READ_DATA and
 * WRITE_DATA bits of the access mask; the other flags are the open flags.
 */
public class SshFxpOpen extends SftpPacket implements Dispatchable {

    public static final int TYPE = 3;

    private final String fileName;
    private final JFileOpenFlags flags;
    private final JAcl.Mask accessType;
    private final SftpFileAttributes attrs;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        String fileName = SshString.readStringFrom(in);
        int flags = SshUint32.readIntFrom(in);
        // The low two bits go to the mask and the rest to the open flags; a word of 0x1A gives
        // open flags 0x18 and mask 0x2.
        SftpPacket packet = new SshFxpOpen(fileName, new JFileOpenFlags(flags & ~3), new JAcl.Mask(flags & 3),
                SftpFileAttributes.readFrom(in));
        packet.setId(id);
        return packet;
    }

    public SshFxpOpen(String fileName, JFileOpenFlags flags, JAcl.Mask accessType, SftpFileAttributes attrs) {
        super(TYPE);
        Checks.checkNotNull(fileName);
        Checks.checkNotNull(flags);
        Checks.checkNotNull(accessType);
        Checks.checkNotNull(attrs);
        this.fileName = fileName;
        this.flags = flags;
        this.accessType = accessType;
        this.attrs = attrs;
    }

    public String getFileName() {
        return fileName;
    }

    public JFileOpenFlags getFlags() {
        return flags;
    }

    public JAcl.Mask getAccessType() {
        return accessType;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(fileName, out);
        // & binds tighter than |, so this is (open flags without the low two bits) | (mask's low
        // two bits); mask bits above the low two are dropped, and the word 0x1A from the example
        // comes back unchanged.
        SshUint32.writeIntTo(flags.getFlags() & ~3 | accessType.getMask() & 3, out);
        attrs.writeTo(out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return dispatcher.onSshFxpOpen(this);
    }

    public String toString() {
        return fileName;
    }
}
