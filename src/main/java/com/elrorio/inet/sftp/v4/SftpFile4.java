/*
 * Adapts the version 3 file to version 4 attributes. Owner and group are read and changed through
 * the cached SftpFileAttributes2, random access goes through SftpRandomAccessFile2, and directory
 * creation sends a typed attribute set.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.file.JFileType;
import com.elrorio.inet.file.JRandomAccessFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.v3.SftpFile3;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;

/**
 * A file of an SFTP version 4 server, whose attributes carry owner and
 * group as names.
 */
public class SftpFile4 extends SftpFile3 {

    public SftpFile4(String path, SftpClient4 client) {
        super(path, client);
    }

    public SftpFile4(SftpFile4 parent, String child, SftpClient4 client) {
        super(parent, child, client);
    }

    protected SftpFile4(SftpFile4 parent, String child, SftpFileAttributes2 attrs, SftpClient4 client) {
        super(parent, child, attrs, client);
    }

    public JRandomAccessFile getRandomAccessFile(JFileOpenFlags flags, JAcl.Mask mask) throws SftpException {
        return new SftpRandomAccessFile2(this, flags, mask);
    }

    public void createNewDirectory() throws SftpException {
        // A path that already exists sends no request.
        if (exists())
            return;
        SftpFileAttributes2 dirAttrs = new SftpFileAttributes2();
        // setType raises no flag, so the request carries a zero flags word and only the directory
        // type byte.
        dirAttrs.setType(JFileType.DIRECTORY);
        client.mkdir(path, dirAttrs);
    }

    public String getOwner() throws SftpException {
        return attributes().getOwner();
    }

    public void setOwner(String owner) throws SftpException {
        // setOwner on the cached attributes also raises OWNERGROUP before setAttributes is called.
        attributes().setOwner(owner);
        setAttributes();
    }

    public String getGroup() throws SftpException {
        return attributes().getGroup();
    }

    public void setGroup(String group) throws SftpException {
        attributes().setGroup(group);
        setAttributes();
    }

    private SftpFileAttributes2 attributes() throws SftpException {
        // Loads the attributes first if needed, then casts them to the version 4 type, whose owner
        // and group are names.
        ensureAttributesInit();
        return (SftpFileAttributes2) attrs;
    }
}
