/*
 * Models a request to set attributes on an open handle, carrying the handle bytes and an
 * SftpFileAttributes value. readFrom reads the id, the handle and then the attributes in that
 * order before building the packet and setting its id. writeTo mirrors that order after the base
 * fields. accept forwards the packet to the dispatcher's fsetstat callback and returns whatever
 * packet it produces.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpFsetstat extends SftpPacket implements Dispatchable {

    public static final int TYPE = 10;

    private final byte[] handle;
    private final SftpFileAttributes attrs;

    /**
     * The three reads must stay in this order, because the fields sit back to back on the stream
     * with no tags to tell them apart.
     */
    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        byte[] handle = SshString.readByteArrayFrom(in);
        SftpFileAttributes attrs = SftpFileAttributes.readFrom(in);
        SftpPacket packet = new SshFxpFsetstat(handle, attrs);
        packet.setId(id);
        return packet;
    }

    /**
     * Both arguments are stored without copying, so later changes to the handle array show through
     * getHandle and writeTo.
     */
    public SshFxpFsetstat(byte[] handle, SftpFileAttributes attrs) {
        super(TYPE);
        Checks.notNull(handle);
        Checks.notNull(attrs);
        this.handle = handle;
        this.attrs = attrs;
    }

    public byte[] getHandle() {
        return handle;
    }

    public SftpFileAttributes getAttrs() {
        return attrs;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeByteArrayTo(handle, out);
        // The attributes go last, after the length-prefixed handle, which lets a reader find where
        // the handle ends.
        attrs.writeTo(out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.notNull(dispatcher);
        return dispatcher.onSshFxpFsetstat(this);
    }

    /**
     * Builds first label, second label, the handle bytes as space-separated signed decimals, third
     * label, then the attributes; a handle of {5, 6} gives "5 6" between the second and third
     * labels.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(_labels[0]);
        buf.append(_labels[1]);
        for (int i = 0; i < handle.length; i++) {
            buf.append(handle[i]);
            if (i < handle.length - 1) {
                buf.append(' ');
            }
        }
        buf.append(_labels[2]).append(attrs);
        return buf.toString();
    }

    private static String[] _labels;
    static {
        // labels are stored XOR-masked
        char[] chars0 = "".toCharArray();
        // Each char is XORed with one of five keys chosen by its index mod 5, so every label is
        // unmasked with the same repeating pattern.
        for (int i = 0; i < chars0.length; i++) {
            switch (i % 5) {
                case 0: chars0[i] ^= 0x6b; break;
                case 1: chars0[i] ^= 0x61; break;
                case 2: chars0[i] ^= 0x59; break;
                case 3: chars0[i] ^= 0x12; break;
                default: chars0[i] ^= 0x34; break;
            }
        }
        String label0 = new String(chars0).intern();
        char[] chars1 = "".toCharArray();
        for (int i = 0; i < chars1.length; i++) {
            switch (i % 5) {
                case 0: chars1[i] ^= 0x6b; break;
                case 1: chars1[i] ^= 0x61; break;
                case 2: chars1[i] ^= 0x59; break;
                case 3: chars1[i] ^= 0x12; break;
                default: chars1[i] ^= 0x34; break;
            }
        }
        String label1 = new String(chars1).intern();
        char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; i++) {
            switch (i % 5) {
                case 0: chars2[i] ^= 0x6b; break;
                case 1: chars2[i] ^= 0x61; break;
                case 2: chars2[i] ^= 0x59; break;
                case 3: chars2[i] ^= 0x12; break;
                default: chars2[i] ^= 0x34; break;
            }
        }
        String label2 = new String(chars2).intern();
        _labels = new String[] {label0, label1, label2};
    }

}
