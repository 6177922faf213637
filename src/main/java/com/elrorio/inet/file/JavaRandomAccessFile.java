/*
 * Keeps its own position and seeks the RandomAccessFile to it before every read and write. This
 * way setFilePointer alone decides where the next access lands.
 */
package com.elrorio.inet.file;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A {@link JRandomAccessFile} over a local file.
 */
public class JavaRandomAccessFile implements JRandomAccessFile {

    private final JFile file;
    private final RandomAccessFile raf;
    private long pointer = 0;

    public JavaRandomAccessFile(JFile file, RandomAccessFile raf) {
        this.file = file;
        this.raf = raf;
    }

    public void setFilePointer(long pos) {
        pointer = pos;
    }

    public int read(byte[] b) throws IOException {
        raf.seek(pointer);
        int n = raf.read(b);
        // On end of file, -1, and on an empty buffer, 0, the position stays put.
        if (n > 0)
            pointer += n;
        return n;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        raf.seek(pointer);
        raf.write(b, off, len);
        // Writing past the end grows the file.
        pointer += len;
    }

    public void close() throws IOException {
        raf.close();
    }

    public JFile getFile() {
        return file;
    }
}
