/*
 * Models the handle reply that a server returns for an opened file or directory. readFrom reads
 * the id and the handle bytes and passes both to a private constructor that sets the id. writeTo
 * writes the base fields and then the handle as an SSH string. This class does not implement
 * Dispatchable, so it has no accept method.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpHandle extends SftpPacket {

    public static final int TYPE = 102;

    private final byte[] handle;

    /**
     * Delegating to the public constructor keeps the null check in one place before the id is
     * applied.
     */
    private SshFxpHandle(long id, byte[] handle) {
        this(handle);
        setId(id);
    }

    public SshFxpHandle(byte[] handle) {
        super(TYPE);
        Checks.notNull(handle);
        // The handle is kept by reference, so getHandle returns the very array passed in or read
        // from the stream.
        this.handle = handle;
    }

    public static SftpPacket readFrom(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the id is read before the handle bytes.
        return new SshFxpHandle(SshUint32.readLongFrom(in),
                                SshString.readByteArrayFrom(in));
    }

    public byte[] getHandle() {
        return handle;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeByteArrayTo(handle, out);
    }

    public String toString() {
        // Starts with the second label and then the first, before the handle bytes.
        StringBuffer buf = new StringBuffer(_labels[1]);
        buf.append(_labels[0]);
        // Each byte is written as a signed decimal with spaces between, so {10, -128} becomes "10
        // -128".
        for (int i = 0; i < handle.length; i++) {
            buf.append(handle[i]);
            if (i < handle.length - 1) {
                buf.append(' ');
            }
        }
        return buf.toString();
    }

    private static String[] _labels;

    static {
        // labels are stored XOR-masked
        char[] chars0 = "".toCharArray();
        // Each char is XORed with a key chosen by its index mod 5; the five cases repeat every
        // five chars.
        for (int i = 0; i < chars0.length; i++) {
            switch (i % 5) {
                case 0:
                    chars0[i] ^= 0x61;
                    break;
                case 1:
                    chars0[i] ^= 0x74;
                    break;
                case 2:
                    chars0[i] ^= 0x09;
                    break;
                case 3:
                    chars0[i] ^= 0x4d;
                    break;
                default:
                    chars0[i] ^= 0x4c;
                    break;
            }
        }
        String label0 = new String(chars0).intern();
        char[] chars1 = "".toCharArray();
        for (int i = 0; i < chars1.length; i++) {
            switch (i % 5) {
                case 0:
                    chars1[i] ^= 0x61;
                    break;
                case 1:
                    chars1[i] ^= 0x74;
                    break;
                case 2:
                    chars1[i] ^= 0x09;
                    break;
                case 3:
                    chars1[i] ^= 0x4d;
                    break;
                default:
                    chars1[i] ^= 0x4c;
                    break;
            }
        }
        String label1 = new String(chars1).intern();
        _labels = new String[] {label0, label1};
    }

}
