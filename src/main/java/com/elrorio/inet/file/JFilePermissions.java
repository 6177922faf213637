package com.elrorio.inet.file;

/**
 * A POSIX mode: the file type bits and the permission bits.
 */
public class JFilePermissions {

    private static final String RWX = "rwxrwxrwx";

    private final int mode;

    public JFilePermissions(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public JFileType getType() {
        return JFileType.forMode(mode);
    }

    /** The mode as ls shows it, such as "drwxr-xr-x". */
    public String toString() {
        JFileType type = getType();
        StringBuffer sb = new StringBuffer();
        sb.append(type == JFileType.DIRECTORY ? 'd' : type == JFileType.SYMLINK ? 'l' : '-');
        for (int i = 0; i < RWX.length(); i++)
            sb.append((mode & (0400 >> i)) != 0 ? RWX.charAt(i) : '-');
        return sb.toString();
    }
}
