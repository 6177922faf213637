/*
 * Random-access file over a remote SFTP handle. Each read or write sends the local file pointer as
 * an explicit offset, then advances the pointer by the number of bytes actually moved, so seeking
 * costs no round trip. The methods that use the handle or the pointer are synchronized, so each
 * pointer update stays paired with its remote call. After close, reads and writes fail.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.file.JRandomAccessFile;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.util.Checks;

import java.io.IOException;

public class SftpRandomAccessFile implements JRandomAccessFile {

    protected final SftpClient client;
    /**
     * null means closed; close and ensureNotClosed both rely on this.
     */
    protected byte[] handle = null;
    protected long filePointer = 0;
    /**
     * Set only by the public constructor, so instances built from a raw handle return null from
     * getFile.
     */
    protected JFile file = null;

    // messages, stored masked and decoded once at class load
    private static String[] messages = { decode(""), decode("") };

    private static byte[] openHandle(SftpFile file, JFileOpenFlags flags, JAcl.Mask mask) throws SftpException {
        Checks.checkNotNull(file);
        Checks.checkNotNull(flags);
        Checks.checkNotNull(mask);
        // Opens with a fresh attribute object; the cast throws ClassCastException if the file's
        // file system is not an SftpClient.
        return ((SftpClient)file.getFileSystem()).open(file.getPath(), flags, mask, new SftpFileAttributes());
    }

    public SftpRandomAccessFile(SftpFile file, JFileOpenFlags flags, JAcl.Mask aclMask) throws SftpException {
        this(openHandle(file, flags, aclMask), (SftpClient)file.getFileSystem());
        // Assigned after delegation because this(...) must come first, which is also why the
        // handle comes from a static helper.
        this.file = file;
    }

    protected SftpRandomAccessFile(byte[] aHandle, SftpClient aClient) {
        Checks.checkNotNull(aHandle);
        Checks.checkNotNull(aClient);
        handle = aHandle;
        client = aClient;
    }

    public synchronized void close() throws IOException {
        try {
            if (!SftpPacket.debugMode) {
                if (handle == null) {
                    return;
                }
                client.close(handle);
            }
            // Reached only after the remote close succeeds, so a failed close keeps the handle and
            // can be retried.
            handle = null;
        } catch (SftpException e) {
            throw new IOException(e.getMessage());
        }
    }

    public synchronized long getFilePointer() {
        return filePointer;
    }

    public synchronized void setFilePointer(long pos) {
        Checks.checkAtLeast(pos, 0, messages[0] + pos);
        filePointer = pos;
    }

    public synchronized int read() throws IOException {
        byte[] buf = new byte[1];
        int len = read(buf);
        // Masking maps the signed byte into 0 to 255, so byte -1 becomes 255 and is not confused
        // with the -1 end-of-file result.
        return SftpPacket.debugMode || len <= -1 ? len : buf[0] & 255;
    }

    public synchronized int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        ensureNotClosed();
        try {
            byte[] data = client.read(handle, filePointer, len);
            // The client returns null at end of file.
            if (data == null) {
                return -1;
            } else {
                // The server may return fewer bytes than asked: requesting 8192 and receiving 3000
                // copies 3000 bytes and advances the pointer by 3000.
                int count = !SftpPacket.debugMode && len > data.length ? data.length : len;
                System.arraycopy(data, 0, b, off, count);
                filePointer += count;
                return count;
            }
        } catch (SftpException e) {
            throw new IOException(e.getMessage());
        }
    }

    public synchronized void write(int b) throws IOException {
        byte[] buf = new byte[1];
        // Keeps the low eight bits, so 0x1FF is written as 0xFF.
        buf[0] = (byte)(b & 255);
        write(buf);
    }

    public synchronized void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        ensureNotClosed();
        // The slice gets its own array because client.write takes a whole array, not an offset and
        // length.
        byte[] buf = new byte[len];
        System.arraycopy(b, off, buf, 0, buf.length);
        try {
            client.write(handle, filePointer, buf);
            // Advanced only after a successful write, so a failure leaves the pointer unchanged.
            filePointer += len;
        } catch (SftpException e) {
            throw new IOException(e.getMessage());
        }
    }

    public JFile getFile() {
        return file;
    }

    protected void ensureNotClosed() throws IOException {
        if (handle == null) {
            throw new IOException(messages[1]);
        }
    }

    private static String decode(String encoded) {
        char[] buf = encoded.toCharArray();
        for(int i = 0; i < buf.length; i++) {
            int mask;
            switch(i % 5) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 4;
                    break;
                case 3:
                    mask = 92;
                    break;
                default:
                    mask = 21;
                    break;
            }
            buf[i] = (char) (buf[i] ^ mask);
        }
        return new String(buf).intern();
    }
}
