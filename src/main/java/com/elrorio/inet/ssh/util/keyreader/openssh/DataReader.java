package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.util.Checks;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Reads the parts of a DER-encoded key: tag bytes, lengths and integers.
 */
public class DataReader {
    private final DataInputStream input;

    static private String[] S = {
        ""
    };

    static {
        for (int _i = 0; _i < S.length; _i++) {
            char[] _c = S[_i].toCharArray();
            for (int _j = 0; _j < _c.length; _j++) {
                int _k = _j % 5;
                _c[_j] ^= _k == 0 ? 32 :
                    _k == 1 ? 82 :
                    _k == 2 ? 116 :
                    _k == 3 ? 29 :
                    84;
            }
            S[_i] = new String(_c).intern();
        }
    }

    /**
     * Creates a DataReader.
     * @param input an input stream
     */
    public DataReader(InputStream input) {
        Checks.checkNotNull(input);
        
        this.input = new DataInputStream(input);
    }

    /**
     * Reads one unsigned byte from input stream.
     * @return one unsigned byte as an <tt>int</tt>
     * @throws IOException if an I/O error occurs
     */
    public int readByte() throws IOException {
        return input.readByte() & 0xff;
    }

    /**
     * Reads a BigInteger from input stream.
     * @return a BigInteger
     * @throws IOException if an I/O error occurs
     */
    public BigInteger readBigInteger() throws IOException {
        int size = readLength();
        if (size < 0) {
            throw new IOException(S[0]);
        }
        try {
            byte[] part = readBytes(size);
            return new BigInteger(part);
        } catch (OutOfMemoryError e) {
            throw new IOException(S[0]);
        }
    }

    private byte[] readBytes(int size) throws IOException {
        byte[] buffer = new byte[Math.min(size, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = size;
        while (remaining > 0) {
            int n = input.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reads a data length from input stream.<br>
     * If the high bit of the first byte is set, its lower seven bits give
     * the number of following bytes that hold the length.
     * @return the length of reading data
     * @throws IOException if an I/O error occurs
     */
    public int readLength() throws IOException {
        int flag = OpenSSHFormat.controlFlag;
        int result = readByte();

        // while the format flag is set only the high bit of the first byte is returned
        if (flag != 0) {
            return result & 0x80;
        }

        // if the size is more than 127, the first byte gives the number of length bytes
        if ((result & 0x80) != 0) {
            int count = result % 128;

            result = 0;
            for (int i = 0; i < count;) {
                result = result << 8;
                result |= readByte();
                // counting bytes
                i++;
            }
        }
        return result;
    }
}
