package com.elrorio.inet.file;

/**
 * The type of a file: its code in SFTP v4 attributes and its format bits
 * (S_IFMT) in a POSIX mode.
 */
public final class JFileType {

    public static final JFileType REGULAR = new JFileType(1, 0100000);
    public static final JFileType DIRECTORY = new JFileType(2, 0040000);
    public static final JFileType SYMLINK = new JFileType(3, 0120000);
    public static final JFileType SPECIAL = new JFileType(4, 0);
    public static final JFileType UNKNOWN = new JFileType(5, 0);

    private static final JFileType[] TYPES = {REGULAR, DIRECTORY, SYMLINK, SPECIAL, UNKNOWN};

    private final int code;
    private final int format;

    private JFileType(int code, int format) {
        this.code = code;
        this.format = format;
    }

    public int getCode() {
        return code;
    }

    public int getFormat() {
        return format;
    }

    public static JFileType forCode(int code) {
        return code >= 1 && code <= TYPES.length ? TYPES[code - 1] : UNKNOWN;
    }

    /** The type of a POSIX mode; other formats than file, directory and link are SPECIAL. */
    public static JFileType forMode(int mode) {
        int format = mode & 0170000;
        for (int i = 0; i < 3; i++) {
            if (TYPES[i].format == format)
                return TYPES[i];
        }
        return format == 0 ? UNKNOWN : SPECIAL;
    }
}
