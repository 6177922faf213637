/*
 * Writes the SSH boolean through two shared instances; the private constructor allows no others.
 */
package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The SSH boolean: one byte, 0 for false (RFC 4251, 5).
 */
public final class SshBoolean {

    public static final SshBoolean TRUE = new SshBoolean(true);
    public static final SshBoolean FALSE = new SshBoolean(false);

    private final boolean value;

    private SshBoolean(boolean value) {
        this.value = value;
    }

    public void writeTo(OutputStream out) throws IOException {
        // True is written as 1 and false as 0.
        out.write(value ? 1 : 0);
    }
}
