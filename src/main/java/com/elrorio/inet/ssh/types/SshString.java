/*
 * Static helpers that read and write SSH strings, either as raw bytes or as UTF-8 text; the class
 * cannot be instantiated.
 */
package com.elrorio.inet.ssh.types;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The SSH string: a uint32 length and that many bytes (RFC 4251, 5).
 * Text is carried as UTF-8.
 */
public final class SshString {

    private SshString() {
    }

    public static byte[] readByteArrayFrom(InputStream in) throws IOException {
        long length = SshUint32.readLongFrom(in);
        // A uint32 can reach 4294967295, but a Java array holds at most Integer.MAX_VALUE
        // elements, so larger lengths are rejected.
        if (length > Integer.MAX_VALUE)
            throw new IOException("string length " + length);
        byte[] data = new byte[(int) length];
        // Throws EOFException if the stream ends before the stated length is read.
        new DataInputStream(in).readFully(data);
        return data;
    }

    public static String readStringFrom(InputStream in) throws IOException {
        return new String(readByteArrayFrom(in), StandardCharsets.UTF_8);
    }

    public static void writeByteArrayTo(byte[] data, OutputStream out) throws IOException {
        SshUint32.writeLongTo(data.length, out);
        out.write(data);
    }

    public static void writeStringTo(String text, OutputStream out) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters. For example, "é" gives length 2.
        writeByteArrayTo(text.getBytes(StandardCharsets.UTF_8), out);
    }
}
