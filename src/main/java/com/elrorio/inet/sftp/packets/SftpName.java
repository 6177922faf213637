/*
 * Holds one name entry of a listing reply, read and written as file name, long name and attributes
 * in that order, with the attributes handled by SftpFileAttributes.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One entry of an SSH_FXP_NAME: file name, long name (an ls -l line; forFile
 * gives the file name) and attributes.
 */
public class SftpName {

    protected final String fileName;
    protected final String longName;
    protected final SftpFileAttributes attrs;

    /**
     * All three parts pass through Checks.checkNotNull; the version 4 subclass passes an empty
     * long name here.
     */
    public SftpName(String fileName, String longName, SftpFileAttributes attrs) {
        Checks.checkNotNull(fileName);
        Checks.checkNotNull(longName);
        Checks.checkNotNull(attrs);
        this.fileName = fileName;
        this.longName = longName;
        this.attrs = attrs;
    }

    public static SftpName forFile(JFile file) {
        return new SftpName(file.getFilename(), file.getFilename(), SftpFileAttributes.forFile(file));
    }

    /**
     * The two strings are read before the attributes because that is their order on the wire;
     * writeTo keeps the same order.
     */
    public static SftpName readFrom(InputStream in) throws IOException {
        String fileName = SshString.readStringFrom(in);
        String longName = SshString.readStringFrom(in);
        return new SftpName(fileName, longName, SftpFileAttributes.readFrom(in));
    }

    public void writeTo(OutputStream out) throws IOException {
        SshString.writeStringTo(fileName, out);
        SshString.writeStringTo(longName, out);
        attrs.writeTo(out);
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the held attributes object itself, so changes made to it show in later writes of
     * this entry.
     */
    public SftpFileAttributes getAttrs() {
        return attrs;
    }
}
