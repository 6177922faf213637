/*
 * Models a close request that names an open handle as an opaque byte array. readFrom builds it
 * through the private constructor, writeTo writes the base fields and then the handle as an SSH
 * string, and accept hands the packet to the PacketDispatcher's close callback, whose returned
 * packet becomes the result.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpClose extends SftpPacket implements Dispatchable {

    public static final int TYPE = 4;

    private final byte[] handle;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the id is read from the stream before the
        // handle, matching the order writeTo uses.
        return new SshFxpClose(SshUint32.readLongFrom(in), SshString.readByteArrayFrom(in));
    }

    /**
     * Used only by readFrom: it delegates to the public constructor for the null check, then
     * applies the id read from the wire.
     */
    private SshFxpClose(long id, byte[] handle) {
        this(handle);
        setId(id);
    }

    public SshFxpClose(byte[] handle) {
        super(TYPE);
        Checks.notNull(handle);
        // The array is kept as given, not copied, so getHandle exposes the same bytes the caller
        // passed in.
        this.handle = handle;
    }

    public byte[] getHandle() {
        return handle;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeByteArrayTo(handle, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.notNull(dispatcher);
        return dispatcher.onSshFxpClose(this);
    }

    public String toString() {
        // Starts with the second label and then appends the first, so the entries of _labels are
        // used in reverse order.
        StringBuffer buf = new StringBuffer(_labels[1]);
        buf.append(_labels[0]);
        // Each byte is printed as a signed decimal with single spaces between, so a handle of {1,
        // -2, 3} gives "1 -2 3"; an empty handle adds nothing after the labels.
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
        // Each char is XORed with one of five keys picked by its index mod 5, so index 7 uses the
        // key from case 2.
        for (int i = 0; i < chars0.length; i++) {
            switch (i % 5) {
                case 0: chars0[i] ^= 0x7d; break;
                case 1: chars0[i] ^= 0x6b; break;
                case 2: chars0[i] ^= 0x1c; break;
                case 3: chars0[i] ^= 0x23; break;
                default: chars0[i] ^= 0x47; break;
            }
        }
        String label0 = new String(chars0).intern();
        char[] chars1 = "".toCharArray();
        for (int i = 0; i < chars1.length; i++) {
            switch (i % 5) {
                case 0: chars1[i] ^= 0x7d; break;
                case 1: chars1[i] ^= 0x6b; break;
                case 2: chars1[i] ^= 0x1c; break;
                case 3: chars1[i] ^= 0x23; break;
                default: chars1[i] ^= 0x47; break;
            }
        }
        String label1 = new String(chars1).intern();
        _labels = new String[] {label0, label1};
    }

}
