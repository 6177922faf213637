/*
 * Reads, writes and applies SFTP file attributes. A flags word leads, and each set bit brings its
 * fields in a fixed order. readFrom and writeTo walk that same order, so a value that was read can
 * be written back. forFile fills an instance from a JFile and setupFileAttributes pushes owner,
 * group and permissions onto one. The setters raise the matching flag, so only fields that were
 * set or read are serialized.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFilePermissions;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File attributes of SFTP versions 1 to 3: flags telling which of size,
 * uid and gid, permissions, access and modification time follow.
 */
public class SftpFileAttributes {

    public static boolean earlyExit;

    public static final int SIZE = 0x01;
    public static final int UIDGID = 0x02;
    public static final int PERMISSIONS = 0x04;
    public static final int ACMODTIME = 0x08;
    public static final int EXTENDED = 0x80000000;

    /**
     * Bit set of the constants above; a field means something only when its bit is set, and
     * writeTo emits only those fields.
     */
    protected int flags = 0;
    protected long size;
    protected int uid;
    protected int gid;
    protected int permissions;
    protected long atime;
    protected long mtime;

    public static SftpFileAttributes readFrom(InputStream in) throws IOException {
        SftpFileAttributes attrs = new SftpFileAttributes();
        // The flags come first on the wire and decide which of the reads below happen; with flags
        // 0 nothing more is read here, and skipExtended returns at once.
        attrs.flags = SshUint32.readIntFrom(in);
        // Size is a big-endian 64-bit value; DataInputStream reads exactly its eight bytes, so
        // wrapping the stream in place leaves it at the next field.
        if ((attrs.flags & SIZE) != 0)
            attrs.size = new DataInputStream(in).readLong();
        if ((attrs.flags & UIDGID) != 0) {
            attrs.uid = SshUint32.readIntFrom(in);
            attrs.gid = SshUint32.readIntFrom(in);
        }
        if ((attrs.flags & PERMISSIONS) != 0)
            attrs.permissions = SshUint32.readIntFrom(in);
        if ((attrs.flags & ACMODTIME) != 0) {
            // Times are unsigned 32-bit values held in longs, access time before modification
            // time.
            attrs.atime = SshUint32.readLongFrom(in);
            attrs.mtime = SshUint32.readLongFrom(in);
        }
        // Extended pairs come after every fixed field, so this must run after the reads above.
        skipExtended(attrs, in);
        return attrs;
    }

    /** Reads past the extended pairs, which are not kept. */
    protected static void skipExtended(SftpFileAttributes attrs, InputStream in) throws IOException {
        if ((attrs.flags & EXTENDED) == 0)
            return;
        // Each pair is two strings, type then data, so a count of 3 reads 6 strings; the count is
        // held as a long, so doubling it cannot overflow.
        for (long n = SshUint32.readLongFrom(in) * 2; n > 0; n--)
            SshString.readByteArrayFrom(in);
        // Clearing the bit keeps the flags in line with what writeTo emits, since the pairs are
        // not kept and writeTo writes none.
        attrs.flags &= ~EXTENDED;
    }

    /** The attributes of a file that can be read; the others are left out. */
    public static SftpFileAttributes forFile(JFile file) {
        SftpFileAttributes attrs = new SftpFileAttributes();
        try {
            // Each flag is raised only after its fields are read, so if a later getter throws, the
            // fields read so far stay in and the rest are left out.
            attrs.size = file.getFilesize();
            attrs.flags |= SIZE;
            attrs.permissions = file.getPermissions().getMode();
            attrs.flags |= PERMISSIONS;
            attrs.atime = file.getAccessTime();
            attrs.mtime = file.getModificationTime();
            attrs.flags |= ACMODTIME;
            // Owner and group must parse as decimal numbers; a name such as root throws
            // NumberFormatException and leaves UIDGID clear.
            attrs.uid = Integer.parseInt(file.getOwner());
            attrs.gid = Integer.parseInt(file.getGroup());
            attrs.flags |= UIDGID;
        } catch (IOException e) {
            // what cannot be read is left out
        } catch (NumberFormatException e) {
            // owner or group is no number
        }
        return attrs;
    }

    /**
     * Gives the file the owner, group and permissions that these attributes
     * carry. A change the file refuses is left undone.
     */
    public void setupFileAttributes(JFile file) {
        try {
            // Owner, group and permissions are applied in that order; the first IOException skips
            // every change after it.
            if ((flags & UIDGID) != 0) {
                file.setOwner(Integer.toString(uid));
                file.setGroup(Integer.toString(gid));
            }
            if ((flags & PERMISSIONS) != 0)
                file.setPermissions(getPermissions());
        } catch (IOException e) {
            // left undone
        }
    }

    /**
     * Fields go out in the order readFrom reads them; extended pairs are never written.
     */
    public void writeTo(OutputStream out) throws IOException {
        SshUint32.writeIntTo(flags, out);
        if ((flags & SIZE) != 0)
            new DataOutputStream(out).writeLong(size);
        if ((flags & UIDGID) != 0) {
            SshUint32.writeIntTo(uid, out);
            SshUint32.writeIntTo(gid, out);
        }
        if ((flags & PERMISSIONS) != 0)
            SshUint32.writeIntTo(permissions, out);
        if ((flags & ACMODTIME) != 0) {
            SshUint32.writeLongTo(atime, out);
            SshUint32.writeLongTo(mtime, out);
        }
    }

    public long getSize() {
        return size;
    }

    public int getUid() {
        return uid;
    }

    /**
     * Setting either id raises UIDGID, which writes both uid and gid, so the other keeps its
     * current value, 0 if never set.
     */
    public void setUid(int uid) {
        this.uid = uid;
        flags |= UIDGID;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
        flags |= UIDGID;
    }

    public JFilePermissions getPermissions() {
        return new JFilePermissions(permissions);
    }

    public void setPermissions(JFilePermissions permissions) {
        this.permissions = permissions.getMode();
        flags |= PERMISSIONS;
    }

    public long getAtime() {
        return atime;
    }

    public long getMtime() {
        return mtime;
    }
}
