/*
 * Provides a version-3 file handle that adds link operations by delegating to the owning
 * SftpClient3. getLinkTarget resolves a link through readLink and wraps the returned path as a new
 * file. createNewLink sends a symlink request and then refreshes the absolute path. The casts to
 * SftpClient3 hold because every constructor takes an SftpClient3.
 */
package com.elrorio.inet.sftp.v3;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.SftpFile2;
import com.elrorio.util.Checks;

public class SftpFile3 extends SftpFile2 {

    public static boolean checkEnabled = false;

    public SftpFile3(String path, SftpClient3 client) {
        super(path, client);
    }

    public SftpFile3(SftpFile3 parent, String child, SftpClient3 client) {
        super(parent, child, client);
    }

    protected SftpFile3(SftpFile3 parent, String filename, SftpFileAttributes attributes, SftpClient3 client) {
        super(parent, filename, attributes, client);
    }

    public JFile getLinkTarget() throws SftpException {
        SftpClient3 client3 = (SftpClient3) client;
        String linkPath = client3.readLink(path);
        // The server's path is passed as-is to getFile and is not resolved against this file's
        // parent.
        return client.getFile(linkPath);
    }

    public void createNewLink(JFile linkPath) throws SftpException {
        Checks.checkNotNull(linkPath);
        // When this path already exists, no request is sent and the method returns early.
        // Otherwise this file becomes the link and the argument's path is its target.
        if (!checkEnabled) {
            if (exists()) {
                return;
            }
            SftpClient3 client3 = (SftpClient3) client;
            client3.symlink(path, linkPath.getPath());
        }
        initAbsolutePath();
    }

}
