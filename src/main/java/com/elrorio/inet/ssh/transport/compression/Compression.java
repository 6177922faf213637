package com.elrorio.inet.ssh.transport.compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The "zlib" compression of the packet payload (RFC 4253, 6.2): one zlib
 * stream for the whole session in each direction, flushed after each
 * packet. "none" has no Compression object.
 */
public class Compression {

    public static final int COMPRESS = 1;
    public static final int UNCOMPRESS = 2;

    private final Deflater deflater;
    private final Inflater inflater;
    private final byte[] buffer = new byte[8192];

    public Compression(int mode) {
        deflater = mode == COMPRESS ? new Deflater() : null;
        inflater = mode == COMPRESS ? null : new Inflater();
    }

    /** Compresses or uncompresses one payload, as the mode says. */
    public byte[] apply(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (deflater != null) {
            deflater.setInput(data);
            int n;
            do {
                n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
                out.write(buffer, 0, n);
            } while (n == buffer.length);
            return out.toByteArray();
        }
        inflater.setInput(data);
        try {
            int n;
            while ((n = inflater.inflate(buffer)) > 0)
                out.write(buffer, 0, n);
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage());
        }
        return out.toByteArray();
    }
}
