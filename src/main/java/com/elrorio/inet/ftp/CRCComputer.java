package com.elrorio.inet.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Computes the CRC-32 checksum that the XCRC command returns, over the
 * bytes of a stream.
 */
public class CRCComputer {

    /** The CRC-32 of the next length bytes of in (fewer where the stream ends first). */
    public long compute(InputStream in, long length) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (read < 0)
                break;
            crc.update(buffer, 0, read);
            length -= read;
        }
        return crc.getValue();
    }
}
