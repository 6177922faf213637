package com.elrorio.inet.file;

import java.io.IOException;

/**
 * A file or directory of a {@link JFileSystem}. Times are in seconds since
 * the epoch; owner and group are numeric ids as text.
 */
public interface JFile {

    String getFilename();

    String getPath();

    boolean exists() throws IOException;

    boolean isDirectory() throws IOException;

    long getFilesize() throws IOException;

    String getOwner() throws IOException;

    void setOwner(String owner) throws IOException;

    String getGroup() throws IOException;

    void setGroup(String group) throws IOException;

    JFilePermissions getPermissions() throws IOException;

    void setPermissions(JFilePermissions permissions) throws IOException;

    long getAccessTime() throws IOException;

    long getModificationTime() throws IOException;

    void createNewFile() throws IOException;

    void createNewDirectory() throws IOException;

    /** Makes this file a symbolic link to the given target. */
    void createNewLink(JFile target) throws IOException;

    void renameTo(JFile file) throws IOException;

    void delete() throws IOException;

    void deleteRecursive() throws IOException;

    JFile[] listFiles() throws IOException;

    JFile[] listFiles(JFileFilter filter) throws IOException;

    /** The file a symbolic link points to; the file itself for any other file. */
    JFile getLinkTarget() throws IOException;

    JRandomAccessFile getRandomAccessFile(JFileOpenFlags flags, JAcl.Mask mask) throws IOException;
}
