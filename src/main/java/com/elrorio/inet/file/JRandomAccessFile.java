package com.elrorio.inet.file;

import java.io.IOException;

/**
 * Reads and writes a {@link JFile} at a movable position.
 */
public interface JRandomAccessFile {

    void setFilePointer(long pos);

    /** Returns the number of bytes read, -1 at the end of the file. */
    int read(byte[] b) throws IOException;

    void write(byte[] b) throws IOException;

    void write(byte[] b, int off, int len) throws IOException;

    void close() throws IOException;

    JFile getFile();
}
