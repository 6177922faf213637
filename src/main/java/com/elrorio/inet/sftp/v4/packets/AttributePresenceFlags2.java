package com.elrorio.inet.sftp.v4.packets;

/**
 * The attributes that an SFTP v4 stat request asks for, in the bits of the
 * attribute flags.
 */
public class AttributePresenceFlags2 {

    private int flags;

    public AttributePresenceFlags2() {
        this(0);
    }

    public AttributePresenceFlags2(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public void setSizePresent() {
        flags |= SftpFileAttributes2.SIZE;
    }

    public void setPermissionsPresent() {
        flags |= SftpFileAttributes2.PERMISSIONS;
    }

    public void setCreateTimePresent() {
        flags |= SftpFileAttributes2.CREATETIME;
    }

    public void setOwnerGroupPresent() {
        flags |= SftpFileAttributes2.OWNERGROUP;
    }
}
