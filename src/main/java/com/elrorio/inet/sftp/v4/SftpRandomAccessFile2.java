/*
 * Opens a remote file through the version-4 client and wraps the returned handle. openHandle runs
 * inside the this(...) call, before the superclass constructor, because the handle is needed to
 * build the object. The file's file system must be an SftpClient4, or the cast fails.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.file.JFileType;
import com.elrorio.inet.sftp.SftpClient;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpFile;
import com.elrorio.inet.sftp.SftpRandomAccessFile;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.util.Checks;

public class SftpRandomAccessFile2
extends SftpRandomAccessFile {
    /**
     * Public static flag that PacketHandler4 and SftpClient4 also read.
     */
    public static boolean ready;

    private static byte[] openHandle(SftpFile file, JFileOpenFlags flags, JAcl.Mask mask) throws SftpException {
        Checks.checkNotNull(file);
        Checks.checkNotNull(flags);
        Checks.checkNotNull(mask);
        SftpFileAttributes2 attributes = new SftpFileAttributes2();
        // The open request carries attributes that mark the target as a regular file.
        attributes.setType(JFileType.REGULAR);
        SftpClient4 client = (SftpClient4) file.getFileSystem();
        return client.open(file.getPath(), flags, mask, attributes);
    }

    public SftpRandomAccessFile2(SftpFile file, JFileOpenFlags flags, JAcl.Mask mask) throws SftpException {
        this(SftpRandomAccessFile2.openHandle(file, flags, mask), (SftpClient) file.getFileSystem());
        this.file = file;
    }

    protected SftpRandomAccessFile2(byte[] handle, SftpClient client) {
        super(handle, client);
    }
}
