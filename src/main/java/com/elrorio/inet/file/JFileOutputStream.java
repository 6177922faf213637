package com.elrorio.inet.file;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a {@link JFile} from its start, creating it or cutting it to
 * nothing first.
 */
public class JFileOutputStream extends OutputStream {

    private final JRandomAccessFile file;

    public JFileOutputStream(JFile file) throws IOException {
        this.file = file.getRandomAccessFile(new JFileOpenFlags(JFileOpenFlags.CREATE | JFileOpenFlags.TRUNCATE),
                new JAcl.Mask(JAcl.Mask.WRITE_DATA));
    }

    public void write(int b) throws IOException {
        file.write(new byte[] {(byte) b});
    }

    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    public void close() throws IOException {
        file.close();
    }
}
