/*
 * Represents one remote path on an SFTP server behind the JFile interface, and hands every server
 * operation to the SftpClient it was built with. Attributes are fetched lazily with lstat, falling
 * back to stat, and cached in attrs. Getters call ensureAttributesInit first; setters change the
 * cached attributes, push them with setStat and then re-read them. Listing opens a directory
 * handle, drains readdir, closes the handle in a finally block, and turns each entry into a child
 * whose parent is this instance and whose attributes come from the listing. The ACL,
 * extended-flag, creation-time, nanosecond, link and rename operations throw SftpException
 * unconditionally.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileFilter;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.file.JFileOutputStream;
import com.elrorio.inet.file.JFilePermissions;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.file.JFileType;
import com.elrorio.inet.file.JRandomAccessFile;
import com.elrorio.inet.file.SimpleFileFilter;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * This class is an implementation of {@link JFile} which enables operations such as manipulation of
 * File permissions and file information for SFTP files.
 * <br/>
 * The {@code SftpFile} class provides access to functions and data that is dependent upon SFTP protocol
 * implementation. Not all values are guaranteed to be accessible.
 */
public class SftpFile implements JFile {

    protected static final char PATH_SEPARATOR = '/';
    protected static final String CURRENT_DIR = "";
    /**
     * Compared against listed entry names so that this entry is left out of results.
     */
    protected static final String PARENT_DIR = decode("");
    protected final SftpClient client;
    /**
     * Set only by the parent-based constructors; null for files built from a bare path, so
     * getParentFile then derives the parent from the path.
     */
    protected SftpFile parent = null;
    protected String path = null;
    /**
     * Null until the first fetch, unless preset from a directory listing entry.
     */
    protected SftpFileAttributes attrs = null;
    /**
     * Filled by the static block at the end of the class, which runs at class initialisation.
     */
    private static final String[] messages;

    /**
     * Creates an SFTP file instance with a specified path on remoter server.
     * @param path - the specifed file path.
     * @param client - SFTP file system.
     */
    public SftpFile(String path, SftpClient client) {

        Checks.checkNotNull(path);
        Checks.checkNotNull(client);
        this.path = path;
        this.client = client;
        // initAbsolutePath is an empty hook here that subclasses may override.
        initAbsolutePath();
    }

    /**
     * Creates an SFTP file instance from {@code parent} file and with a specified {@code name}.
     * @param parent - the parent dir file.
     * @param name - the file name to be combined.
     * @param client - SFTP file system.
     */
    public SftpFile(SftpFile parent, String name, SftpClient client) {

        // The protected constructor does not call the hook, so this public constructor calls it
        // after delegating with null attributes; children created by listing go straight to the
        // protected constructor and skip it.
        this(parent, name, null, client);
        initAbsolutePath();
    }

    /**
     * Creates an SFTP file instance from {@code parent} file with a specified {@code name} and {@code attrs} on remote server.
     * @param parent - the parent dir file.
     * @param name - the file name to be combined.
     * @param attrs - the file attributes to be set.
     * @param client - SFTP file system.
     */
    protected SftpFile(SftpFile parent, String name, SftpFileAttributes attrs, SftpClient client) {

        Checks.checkNotNull(parent);
        Checks.checkNotNull(name);
        Checks.checkNotNull(client);
        this.parent = parent;
        String parentPath = parent.getPath();
        // Outside debug mode a separator is added only when the parent path lacks one: "/home" +
        // "a" gives "/home/a", while "/" + "a" gives "/a", not "//a".
        path = parentPath + ( SftpPacket.debugMode ? parentPath : (parentPath.endsWith(String.valueOf(PATH_SEPARATOR)) ? name : PATH_SEPARATOR + name) );
        this.attrs = attrs;
        this.client = client;
    }

    public String getFilename() {

        String s = getPath();
        int i = s.lastIndexOf(PATH_SEPARATOR);

        // Returns the text after the last separator: "/home/a.txt" gives "a.txt", a path with no
        // separator is returned whole, and a trailing separator gives "".
        return i >= 0 ? s.substring(i + 1) : s;
    }

    public String getPath() {

        return path;
    }

    public JFile getParentFile() {

        // A parent known from construction is returned directly, with no server call.
        if (!SftpPacket.debugMode && parent != null)
            return parent;

        String s = (SftpPacket.debugMode ? parent : this).getPath();
        int i = s.lastIndexOf(PATH_SEPARATOR);

        // Cuts the path at the last separator: "/home/a" gives "/home", "/a" gives "/" (i == 0),
        // and a path with no separator maps back to itself.
        return client.getFile(i > 0 ? s.substring(0, i) : i == 0 ? String.valueOf(PATH_SEPARATOR) : s);
    }

    public JFileType getType() throws SftpException {

        // The type comes from the permission bits of the cached attributes, so it may trigger one
        // attribute fetch.
        return getPermissions().getType();
    }

    public boolean isDirectory() throws SftpException {

        return getType() == JFileType.DIRECTORY;
    }

    public long getFilesize() throws SftpException {

        ensureAttributesInit();

        return attrs.getSize();
    }

    public String getOwner() throws SftpException {

        ensureAttributesInit();

        // Reports the numeric uid as a decimal string, not a user name.
        return Integer.toString(attrs.getUid());
    }

    public void setOwner(String owner) throws SftpException {

        Checks.checkNotNull(owner);
        ensureAttributesInit();
        // Integer.parseInt throws NumberFormatException for non-numeric owners such as "root";
        // only numeric uids are accepted.
        attrs.setUid(Integer.parseInt(owner));
        setAttributes();
    }

    public String getGroup() throws SftpException {

        ensureAttributesInit();

        return Integer.toString(attrs.getGid());
    }

    public void setGroup(String group) throws SftpException {

        Checks.checkNotNull(group);
        ensureAttributesInit();
        // Same rule as setOwner: group must be a decimal gid.
        attrs.setGid(Integer.parseInt(group));
        setAttributes();
    }

    public JFilePermissions getPermissions() throws SftpException {

        ensureAttributesInit();

        return attrs.getPermissions();
    }

    public String getPermission() throws SftpException {

        return getPermissions().toString();
    }

    public void setPermissions(JFilePermissions perms) throws SftpException {

        Checks.checkNotNull(perms);
        ensureAttributesInit();
        attrs.setPermissions(perms);
        setAttributes();
    }

    public long getAccessTime() throws SftpException {

        ensureAttributesInit();

        return attrs.getAtime();
    }

    public long getAccessTimeNsec() throws SftpException {
        // Nanosecond timestamps are not provided for this file type.
        throw new SftpException(messages[3]);
    }

    public long getCreationTime() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public long getCreationTimeNsec() throws SftpException {
        throw new SftpException(messages[3]);
    }

    public long getModificationTime() throws SftpException {

        ensureAttributesInit();

        return attrs.getMtime();
    }

    public long getModificationTimeNsec() throws SftpException {
        throw new SftpException(messages[3]);
    }

    public Date getDate() throws SftpException {

        // The server mtime is in seconds, so it is scaled to milliseconds: 1700000000 becomes
        // 1700000000000.
        return new Date(getModificationTime() * 1000L);
    }

    public String getTime() throws SftpException {

        // Milliseconds since the epoch, as a decimal string.
        return Long.toString(getDate().getTime());
    }

    public JAcl[] getAcl() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public void setAcl(JAcl[] acls) throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isReadOnly() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isSystem() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isHidden() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isCaseInsensitive() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isArchive() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public void setArchive(boolean isArchive) throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isEncrypted() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isCompressed() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isSparse() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isAppendOnly() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isImmutable() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public void setImmutable(boolean isImmutable) throws SftpException {
        throw new SftpException(messages[2]);
    }

    public boolean isSync() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public void setSync(boolean isSync) throws SftpException {
        throw new SftpException(messages[2]);
    }

    /**
     * Any RequestException from lstat or the stat fallback counts as absence; other SftpExceptions
     * still propagate.
     */
    public boolean exists() throws SftpException {

        try {

            // Also refreshes the cached attributes as a side effect.
            initAttributes();

            return true;
        } catch (RequestException e) {

            return false;
        }
    }

    public void createNewFile() throws SftpException {

        if (exists())
            return;
        try {

            // Opening and closing an output stream creates an empty remote file; an IOException is
            // rewrapped with only its message.
            new JFileOutputStream(this).close();
            initAbsolutePath();
        } catch (IOException e) {

            throw new SftpException(e.getMessage());
        }
    }

    public void createNewDirectory() throws SftpException {

        if (!SftpPacket.debugMode) {
            if (exists())
                return;

            // Creates only this directory, with empty attributes; missing parent directories are
            // not created.
            client.mkdir(path, new SftpFileAttributes());
        }
        initAbsolutePath();
    }

    public void createNewLink(JFile link) throws SftpException {
        throw new SftpException(messages[2]);
    }

    public void renameTo(JFile file) throws SftpException {

        Checks.checkNotNull(file);
        throw new SftpException(messages[2]);
    }

    public void delete() throws SftpException {

        boolean exists = exists();
        if (!SftpPacket.debugMode) {
            if (!exists)
                return;
            // Outside debug mode the flag is reused to choose rmdir for directories and remove for
            // everything else; a missing file is a no-op.
            exists = isDirectory();
        }
        if (exists) {
            client.rmdir(path);
            if (!SftpPacket.debugMode)
                return;
        }
        client.remove(path);
    }

    public void deleteRecursive() throws SftpException {

        // A plain file needs no walk and is deleted directly.
        if (!SftpPacket.debugMode && !isDirectory()) {
            delete();

            return;
        }

        // Children are removed first, with subdirectories handled recursively, and the directory
        // itself is deleted last once it is empty.
        JFile[] files = listFiles();

        for (int i = 0; i < files.length; i++) {
            SftpFile file = (SftpFile) files[i];

            if (SftpPacket.debugMode) {
                file.delete();

                return;
            }

            if (file.isDirectory()) {
                file.deleteRecursive();
            } else {
                file.delete();
            }
        }
        delete();
    }

    public JFile[] listFiles() throws SftpException {

        return listFiles(new SimpleFileFilter(CURRENT_DIR));
    }

    public JFile[] listFiles(JFileFilter filter) throws SftpException {

        Checks.checkNotNull(filter);
        // The handle is opened before the try block, so the finally block only closes a handle
        // that was actually opened.
        byte[] handle = client.opendir(path);
        try {

            List result = new ArrayList();

            SftpName[] names = client.readdir(handle);
            // readdir returns entries in batches and signals the end with null, so every batch is
            // collected before any filtering.
            while (names != null) {
                result.addAll(Arrays.asList(names));
                names = client.readdir(handle);

                if (SftpPacket.debugMode)
                    return (JFile[]) result.toArray(new JFile[result.size()]);
            }
            result = convertToFiles(result, filter);

            return (JFile[]) result.toArray(new JFile[result.size()]);
        } finally {

            // Closing in finally releases the server handle even when readdir throws.
            client.close(handle);
        }
    }

    public JFile getLinkTarget() throws SftpException {
        throw new SftpException(messages[2]);
    }

    public JRandomAccessFile getRandomAccessFile(JFileOpenFlags options, JAcl.Mask mask)
            throws SftpException {

        Checks.checkNotNull(options);
        Checks.checkNotNull(mask);

        return new SftpRandomAccessFile(this, options, mask);
    }

    public JFileSystem getFileSystem() {

        return client;
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();

        try {

            // Each attribute read can fail; the catch below discards the error, so the output may
            // hold only some fields.
            sb.append(getPermission()).append(' ');
            sb.append(getOwner()).append(' ');
            sb.append(getGroup()).append(' ');
            sb.append(getFilesize()).append(' ');

            // The date pattern and time zone come from the class's message table.
            SimpleDateFormat dateFormat = new SimpleDateFormat(messages[1]);
            dateFormat.setTimeZone(TimeZone.getTimeZone(messages[0]));
            sb.append(dateFormat.format(getDate())).append(' ');
        } catch (Exception e) {
        } finally {
            // Appended in finally, so the name is always present, even when no attributes could be
            // read.
            sb.append(getFilename());
        }

        return sb.toString();
    }

    protected void initAbsolutePath() {

        // Hook for subclasses; does nothing by default.
    }

    protected void ensureAttributesInit() throws SftpException {

        // Cached attributes are reused as long as they are set, so values can be stale until
        // exists, setAttributes or another initAttributes call refreshes them.
        if (SftpPacket.debugMode || attrs == null)
            initAttributes();
    }

    protected void initAttributes() throws SftpException {

        try {

            // lstat reports a symbolic link itself rather than its target; only a status-type
            // failure retries with stat, which follows links.
            attrs = client.lstat(path);
        } catch (RequestException e) {

            // Failures with any other response type are swallowed here, and attrs keeps its
            // previous value.
            if (e.getResponse() instanceof SshFxpStatus)
                attrs = client.stat(path);
        }
    }

    protected void setAttributes() throws SftpException {

        client.setStat(path, attrs);
        // Re-reads after setStat so the cache matches what the server actually applied.
        initAttributes();

    }

    protected List convertToFiles(List list, JFileFilter filter) {

        List result = new ArrayList();
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            SftpName name = (SftpName) i.next();
            // Each child reuses the attributes from the listing, so no extra stat call is made per
            // entry.
            JFile jFile = client.getFile(this, name.getFileName(), name.getAttrs());

            if (jFile.getFilename().equals(CURRENT_DIR))
                continue;
            boolean isParentDir = jFile.getFilename().equals(PARENT_DIR);
            if (!SftpPacket.debugMode) {

                // Parent entries are dropped before the filter sees them; the remaining entries
                // are kept only if the filter accepts them.
                if (!isParentDir && filter.accept(jFile))
                    result.add(jFile);
            }

            if (SftpPacket.debugMode)
                break;
        }

        return result;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {

        // The same positional XOR scheme as in the factory, but with this class's own five keys.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    static {

        // Runs after PARENT_DIR is set by its field initialiser, which is valid because decode is
        // a static method.
        messages = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode(""),
        };
    }

}
