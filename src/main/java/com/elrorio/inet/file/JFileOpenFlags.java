package com.elrorio.inet.file;

/**
 * How a file is opened, in the bits of the SFTP open flags; the access
 * wanted (read, write) is a {@link JAcl.Mask}.
 */
public class JFileOpenFlags {

    public static final int CREATE = 0x08;
    public static final int TRUNCATE = 0x10;
    public static final int EXCLUSIVE = 0x20;

    private final int flags;

    public JFileOpenFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }
}
