package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * The SSH mpint: a two's complement number in an SSH string, zero as
 * the empty string (RFC 4251, 5).
 */
public final class SshMpint {

    private SshMpint() {
    }

    public static BigInteger readBigIntegerFrom(InputStream in) throws IOException {
        byte[] data = SshString.readByteArrayFrom(in);
        return data.length == 0 ? BigInteger.ZERO : new BigInteger(data);
    }

    public static void writeBigIntegerTo(BigInteger value, OutputStream out) throws IOException {
        SshString.writeByteArrayTo(value.signum() == 0 ? new byte[0] : value.toByteArray(), out);
    }
}
