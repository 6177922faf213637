/*
 * Reads big-endian binary fields from a stream: 32-bit integers, strings prefixed by a 32-bit byte
 * count, and multiple-precision integers prefixed by a 32-bit bit count. A negative length, or one
 * too large to allocate, is turned into an IOException instead of a runtime error. A stream that
 * ends early fails inside readFully.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.util.Checks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DataReader {

    private final DataInputStream in;

    public DataReader(InputStream in) {
        Checks.checkNotNull(in);
        this.in = new DataInputStream(in);
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public byte[] readStringAsByteArray() throws IOException {
        try {
            // A negative count raises NegativeArraySizeException, which is caught below; readFully
            // waits for every byte or throws EOFException.
            byte[] buf = new byte[in.readInt()];
            in.readFully(buf);
            return buf;
        } catch (NegativeArraySizeException e) {
            throw new IOException(errorMessage);
        } catch (OutOfMemoryError e) {
            throw new IOException(errorMessage);
        }
    }

    public String readString() throws IOException {
        return new String(readStringAsByteArray(), charsetName);
    }

    public BigInteger readMpint() throws IOException {
        int total = readInt();
        // Rounds the bit count up to whole bytes: 1 bit gives 1 byte, 9 bits give 2, and 0 bits
        // give 0.
        int bytes = (total + 7) / 8;

        try {
            if (bytes == 0) {
                // A zero-length value is returned as zero without reading from the stream.
                return new BigInteger(new byte[1]);
            } else {
                byte[] buf = new byte[bytes];
                in.readFully(buf);

                return new BigInteger(toUnsigned(buf));
            }
        } catch (NegativeArraySizeException e) {
            throw new IOException(errorMessage);
        } catch (OutOfMemoryError e) {
            throw new IOException(errorMessage);
        }
    }

    // Prepends a zero byte when the leading bit is set so the value is read as positive.
    private byte[] toUnsigned(byte[] buf) {
        if (buf.length >= 1) {
            // For example, the single byte 0x80 becomes 0x00 0x80, which reads as 128 instead of
            // -128.
            if (buf[0] < 0) {
                byte[] unsigned = new byte[buf.length + 1];
                System.arraycopy(buf, 0, unsigned, 1, buf.length);
                return unsigned;
            }
        }

        return buf;
    }

    private static final String charsetName    = "".intern();
    private static String       errorMessage   = "".intern();

}
