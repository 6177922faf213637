/*
 * Models a request for the attributes of an open handle, holding only the handle bytes. readFrom
 * reads the id, then the handle, and sets the id on the packet after construction. writeTo appends
 * the handle as an SSH string after the base fields, and accept passes the packet to the
 * dispatcher's fstat callback.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpFstat extends SftpPacket implements Dispatchable {

    public static final int TYPE = 8;

    private final byte[] handle;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        long id = SshUint32.readLongFrom(in);
        // The handle is read inside the constructor call but after the id read on the line above,
        // keeping wire order.
        SftpPacket packet = new SshFxpFstat(SshString.readByteArrayFrom(in));
        packet.setId(id);
        return packet;
    }
    
    public SshFxpFstat(byte[] handle) {
        super(TYPE);
        Checks.notNull(handle);
        // The array is not copied, so the caller must not change it while the packet is in use.
        this.handle = handle;
    }
    
    public byte[] getHandle() {
        return handle;
    }
    
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeByteArrayTo(handle, out);
    }

    /**
     * The null check fails fast before the dispatch call, so a null dispatcher never reaches
     * onSshFxpFstat.
     */
    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.notNull(dispatcher);
        return dispatcher.onSshFxpFstat(this);
    }

    public String toString() {
        // The second label comes first and the first label after it, both ahead of the handle
        // bytes.
        StringBuffer buf = new StringBuffer(_labels[1]);
        buf.append(_labels[0]);
        // Bytes are printed as signed decimals with a space between each pair, so {-1, 0} appears
        // as "-1 0".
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
        for (int i = 0; i < chars0.length; i++) {
            switch (i % 5) {
                case 0: chars0[i] ^= 0x7a; break;
                case 1: chars0[i] ^= 0x66; break;
                case 2: chars0[i] ^= 0x0a; break;
                case 3: chars0[i] ^= 0x65; break;
                default: chars0[i] ^= 0x4b; break;
            }
        }
        String label0 = new String(chars0).intern();
        char[] chars1 = "".toCharArray();
        for (int i = 0; i < chars1.length; i++) {
            switch (i % 5) {
                case 0: chars1[i] ^= 0x7a; break;
                case 1: chars1[i] ^= 0x66; break;
                case 2: chars1[i] ^= 0x0a; break;
                case 3: chars1[i] ^= 0x65; break;
                default: chars1[i] ^= 0x4b; break;
            }
        }
        String label1 = new String(chars1).intern();
        _labels = new String[] {label0, label1};
    }
    
}
