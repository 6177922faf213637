/*
 * Reads, writes and applies version 4 file attributes, reusing the base class's fields, flag
 * constants and extended-pair skipping. readFrom walks every field the flags announce, skips the
 * fields it does not keep and masks off their bits. writeTo emits only kept fields, so its output
 * is a layout readFrom accepts. getPermissions rebuilds a full mode from the type byte.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFilePermissions;
import com.elrorio.inet.file.JFileType;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File attributes of SFTP version 4: a type byte after the flags, owner and
 * group as names, 64-bit times. Creation time, subsecond times and the ACL
 * are read past and not kept.
 */
public class SftpFileAttributes2 extends SftpFileAttributes {

    /**
     * Shares bit 0x08 with the base ACMODTIME, but here it covers the access time alone.
     */
    public static final int ACCESSTIME = 0x08;
    public static final int CREATETIME = 0x10;
    public static final int MODIFYTIME = 0x20;
    public static final int ACL = 0x40;
    public static final int OWNERGROUP = 0x80;
    public static final int SUBSECOND_TIMES = 0x100;

    /**
     * Bits that survive readFrom; CREATETIME, ACL and SUBSECOND_TIMES are dropped because their
     * fields are skipped and writeTo has nothing to write for them.
     */
    private static final int KEPT = SIZE | PERMISSIONS | ACCESSTIME | MODIFYTIME | OWNERGROUP | EXTENDED;

    protected JFileType type = JFileType.UNKNOWN;
    protected String owner = "";
    protected String group = "";

    public static SftpFileAttributes2 readFrom(InputStream in) throws IOException {
        SftpFileAttributes2 attrs = new SftpFileAttributes2();
        DataInputStream data = new DataInputStream(in);
        // The flags and the type byte always come first, in that order, before any flagged field.
        attrs.flags = data.readInt();
        attrs.type = JFileType.forCode(data.readUnsignedByte());
        if ((attrs.flags & SIZE) != 0)
            attrs.size = data.readLong();
        if ((attrs.flags & OWNERGROUP) != 0) {
            attrs.owner = SshString.readStringFrom(in);
            attrs.group = SshString.readStringFrom(in);
        }
        if ((attrs.flags & PERMISSIONS) != 0)
            attrs.permissions = data.readInt();
        // With subsecond times each present time is followed by 4 extra bytes, so access, create
        // and modify times together take 36 bytes (8+4 read, 8+4 skipped, 8+4 read) instead of 24.
        int subseconds = (attrs.flags & SUBSECOND_TIMES) != 0 ? 4 : 0;
        if ((attrs.flags & ACCESSTIME) != 0) {
            attrs.atime = data.readLong();
            data.skipBytes(subseconds);
        }
        if ((attrs.flags & CREATETIME) != 0)
            data.skipBytes(8 + subseconds);
        if ((attrs.flags & MODIFYTIME) != 0) {
            attrs.mtime = data.readLong();
            data.skipBytes(subseconds);
        }
        if ((attrs.flags & ACL) != 0)
            SshString.readByteArrayFrom(in);
        // Masking must come before skipExtended, which tests and then clears EXTENDED; KEPT keeps
        // that bit so the pairs are still read past.
        attrs.flags &= KEPT;
        skipExtended(attrs, in);
        return attrs;
    }

    public static SftpFileAttributes2 forFile(JFile file) {
        SftpFileAttributes2 attrs = new SftpFileAttributes2();
        try {
            attrs.size = file.getFilesize();
            attrs.flags |= SIZE;
            attrs.setPermissions(file.getPermissions());
            attrs.type = file.getPermissions().getType();
            attrs.atime = file.getAccessTime();
            attrs.mtime = file.getModificationTime();
            // Owner and group are kept as names, so no number parsing can fail; an IOException
            // stops the fill with the flags raised so far.
            attrs.flags |= ACCESSTIME | MODIFYTIME;
            attrs.setOwner(file.getOwner());
            attrs.setGroup(file.getGroup());
        } catch (IOException e) {
            // what cannot be read is left out
        }
        return attrs;
    }

    public void setupFileAttributes(JFile file) {
        try {
            if ((flags & OWNERGROUP) != 0) {
                file.setOwner(owner);
                file.setGroup(group);
            }
            if ((flags & PERMISSIONS) != 0)
                file.setPermissions(getPermissions());
        } catch (IOException e) {
            // left undone
        }
    }

    /**
     * Kept fields go out in readFrom's order, with times written without subseconds; the type byte
     * is written even when the flags are 0.
     */
    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(flags);
        SshByte.writeIntTo(type.getCode(), out);
        if ((flags & SIZE) != 0)
            data.writeLong(size);
        if ((flags & OWNERGROUP) != 0) {
            SshString.writeStringTo(owner, out);
            SshString.writeStringTo(group, out);
        }
        if ((flags & PERMISSIONS) != 0)
            SshUint32.writeIntTo(permissions, out);
        if ((flags & ACCESSTIME) != 0)
            data.writeLong(atime);
        if ((flags & MODIFYTIME) != 0)
            data.writeLong(mtime);
    }

    public void setType(JFileType type) {
        this.type = type;
    }

    public JFilePermissions getPermissions() {
        // Only the low 12 permission bits are kept, and the type's format supplies the rest; a
        // permissions word of 0100755 becomes 0755 ORed with the type's format bits.
        return new JFilePermissions(type.getFormat() | permissions & 07777);
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
        flags |= OWNERGROUP;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
        flags |= OWNERGROUP;
    }
}
