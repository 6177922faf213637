/*
 * Reads and writes the SSH uint32 in big-endian order. Instances hold a value already reduced to
 * 32 bits, for printing.
 */
package com.elrorio.inet.ssh.types;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSH uint32: four bytes, most significant first (RFC 4251, 5).
 */
public class SshUint32 {

    private final long value;

    public SshUint32(long value) {
        // The mask keeps the low 32 bits, so new SshUint32(-1) prints as 4294967295.
        this.value = value & 0xffffffffL;
    }

    public static long readLongFrom(InputStream in) throws IOException {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0)
                throw new EOFException();
            // Shifts in each byte with the first one most significant. For example, bytes 00 00 01
            // 02 give 258.
            value = (value << 8) | b;
        }
        return value;
    }

    public static int readIntFrom(InputStream in) throws IOException {
        // Values of 2^31 and above come back negative. For example, FF FF FF FF gives -1.
        return (int) readLongFrom(in);
    }

    public static void writeLongTo(long value, OutputStream out) throws IOException {
        // Writes the low 32 bits of value, high byte first.
        out.write(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    public static void writeIntTo(int value, OutputStream out) throws IOException {
        writeLongTo(value, out);
    }

    public String toString() {
        return Long.toString(value);
    }
}
