/*
 * Maps JFile calls onto java.io.File and java.nio.file.Files for one local path. Owner, group,
 * mode and access time come from the "unix" attribute view. Every JavaFile made from this one, by
 * listing or by following a link, carries the same root, so paths stay relative to that folder.
 * Opening for read or write hands the java.io.RandomAccessFile to a JavaRandomAccessFile.
 */
package com.elrorio.inet.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A file of the local disk as a {@link JFile}. Its attributes are read
 * through the link when it is a symbolic link. Below a root folder its
 * path is the one from that folder, which stands for "/".
 */
public class JavaFile implements JFile {

    /**
     * Null means getPath returns the plain local path.
     */
    private final File root;
    /**
     * Not final because renameTo points it at the new name.
     */
    private File file;

    public JavaFile(File file) {
        this(null, file);
    }

    JavaFile(File root, File file) {
        this.root = root;
        this.file = file;
    }

    public String getFilename() {
        return file.getName();
    }

    public String getPath() {
        // For root /srv/ftp and file /srv/ftp/pub/a.txt, relativize gives "pub/a.txt" and the
        // result is "/pub/a.txt". For the root itself, the empty path gives "/".
        return root == null ? file.getPath() : "/" + root.toPath().relativize(file.toPath());
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long getFilesize() {
        return file.length();
    }

    public String getOwner() throws IOException {
        // The "unix" view has to be present on the platform, or Files.getAttribute throws
        // UnsupportedOperationException.
        return String.valueOf(attribute("uid"));
    }

    public void setOwner(String owner) throws IOException {
        // The owner must be numeric text; anything else makes Integer.valueOf throw
        // NumberFormatException.
        Files.setAttribute(path(), "unix:uid", Integer.valueOf(owner));
    }

    public String getGroup() throws IOException {
        return String.valueOf(attribute("gid"));
    }

    public void setGroup(String group) throws IOException {
        Files.setAttribute(path(), "unix:gid", Integer.valueOf(group));
    }

    public JFilePermissions getPermissions() throws IOException {
        return new JFilePermissions(((Integer) attribute("mode")).intValue());
    }

    public void setPermissions(JFilePermissions permissions) throws IOException {
        // Masking with 07777 keeps the permission, setuid, setgid and sticky bits and drops the
        // type bits: 0100644 becomes 0644.
        Files.setAttribute(path(), "unix:mode", Integer.valueOf(permissions.getMode() & 07777));
    }

    public long getAccessTime() throws IOException {
        // Integer division drops the milliseconds, so 1500 ms becomes 1 s.
        return ((FileTime) attribute("lastAccessTime")).toMillis() / 1000;
    }

    public long getModificationTime() {
        return file.lastModified() / 1000;
    }

    public void createNewFile() throws IOException {
        file.createNewFile();
    }

    public void createNewDirectory() throws IOException {
        Files.createDirectory(path());
    }

    public void createNewLink(JFile target) throws IOException {
        Files.createSymbolicLink(path(), ((JavaFile) target).path());
    }

    public void renameTo(JFile dest) throws IOException {
        File to = ((JavaFile) dest).file;
        // The field changes only after a successful rename, so after a failure this object still
        // names the old path.
        if (!file.renameTo(to))
            throw new IOException("cannot rename " + file + " to " + to);
        file = to;
    }

    public void delete() throws IOException {
        Files.delete(path());
    }

    public void deleteRecursive() throws IOException {
        // A link to a directory is removed as a link; its target's contents are not deleted.
        if (isDirectory() && !Files.isSymbolicLink(path())) {
            JFile[] children = listFiles();
            for (int i = 0; i < children.length; i++)
                children[i].deleteRecursive();
        }
        delete();
    }

    public JFile[] listFiles() throws IOException {
        return listFiles(new SimpleFileFilter(""));
    }

    public JFile[] listFiles(JFileFilter filter) throws IOException {
        File[] children = file.listFiles();
        // File.listFiles returns null both for a non-directory and on an I/O error.
        if (children == null)
            throw new FileNotFoundException(file + " is no directory");
        List result = new ArrayList();
        for (int i = 0; i < children.length; i++) {
            JFile child = new JavaFile(root, children[i]);
            if (filter.accept(child))
                result.add(child);
        }
        return (JFile[]) result.toArray(new JFile[result.size()]);
    }

    public JFile getLinkTarget() throws IOException {
        if (!Files.isSymbolicLink(path()))
            return this;
        // resolveSibling reads a relative link target from the link's own folder and keeps an
        // absolute one as is. A link /a/b/l to "../c" gives /a/b/../c, not normalized.
        return new JavaFile(root, file.toPath().resolveSibling(Files.readSymbolicLink(path())).toFile());
    }

    public JRandomAccessFile getRandomAccessFile(JFileOpenFlags flags, JAcl.Mask mask) throws IOException {
        int open = flags.getFlags();
        boolean exists = file.exists();
        // EXCLUSIVE fails on an existing file before CREATE is looked at.
        if (exists && (open & JFileOpenFlags.EXCLUSIVE) != 0)
            throw new IOException(file + " exists");
        if (!exists && (open & JFileOpenFlags.CREATE) == 0)
            throw new FileNotFoundException(file.getPath());
        // A missing file is always opened "rw", because that mode is what creates it, even when
        // only read access was asked for.
        RandomAccessFile raf = new RandomAccessFile(file, !exists || (mask.getMask() & JAcl.Mask.WRITE_DATA) != 0 ? "rw" : "r");
        if ((open & JFileOpenFlags.TRUNCATE) != 0)
            raf.setLength(0);
        return new JavaRandomAccessFile(this, raf);
    }

    public String toString() {
        return getPath();
    }

    private Path path() {
        return file.toPath();
    }

    private Object attribute(String name) throws IOException {
        return Files.getAttribute(path(), "unix:" + name);
    }
}
