/*
 * Writes one SSH byte from an int; the class cannot be instantiated.
 */
package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The SSH byte (RFC 4251, 5).
 */
public final class SshByte {

    private SshByte() {
    }

    public static void writeIntTo(int value, OutputStream out) throws IOException {
        // Only the low 8 bits are kept, so 0x1FF is written as 0xFF.
        out.write(value & 0xff);
    }
}
