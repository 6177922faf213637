/*
 * Frames SFTP packets onto a stream: each body is buffered to learn its length, then written after
 * that uint32 length and flushed.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes SFTP packets, each after its uint32 length.
 */
public class PacketWriter {

    private final OutputStream out;

    public PacketWriter(OutputStream out) {
        Checks.checkNotNull(out);
        this.out = out;
    }

    /**
     * Synchronized so the length and body of concurrent packets do not interleave; the body is
     * buffered because its length must be written first.
     */
    public synchronized void writePacket(SftpPacket packet) throws SftpException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            packet.writeTo(body);
            SshUint32.writeIntTo(body.size(), out);
            body.writeTo(out);
            out.flush();
        } catch (IOException e) {
            // Only the text of the IOException is kept; it is not attached as a cause.
            throw new SftpException(e.toString());
        }
    }

    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
