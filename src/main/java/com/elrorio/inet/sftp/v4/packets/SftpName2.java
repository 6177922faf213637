/*
 * Reads and writes a name entry without the long name, handing the attributes to
 * SftpFileAttributes2 and storing an empty long name in the base class.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One entry of an SFTP v4 SSH_FXP_NAME: file name and attributes, no long name.
 */
public class SftpName2 extends SftpName {

    public SftpName2(String fileName, SftpFileAttributes2 attrs) {
        super(fileName, "", attrs);
    }

    public static SftpName forFile(JFile file) {
        return new SftpName2(file.getFilename(), SftpFileAttributes2.forFile(file));
    }

    public static SftpName readFrom(InputStream in) throws IOException {
        String fileName = SshString.readStringFrom(in);
        return new SftpName2(fileName, SftpFileAttributes2.readFrom(in));
    }

    /**
     * Writes only the file name and the attributes; the empty long name is held but never sent.
     */
    public void writeTo(OutputStream out) throws IOException {
        SshString.writeStringTo(fileName, out);
        attrs.writeTo(out);
    }
}
