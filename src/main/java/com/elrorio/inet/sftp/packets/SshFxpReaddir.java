/*
 * Models the SFTP request, type code 12, that asks for the next batch of entries from an open
 * directory handle. readFrom parses the request id and then the handle from a stream. writeTo lets
 * the superclass emit the common header before appending the handle as an SSH string. accept
 * routes the packet to the dispatcher's readdir callback, and toString prints a label followed by
 * the handle bytes.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SshFxpReaddir extends SftpPacket implements Dispatchable {

    public static final int TYPE = 12;

    /**
     * Held as given, not copied, so changes to the caller's array or to the one returned by
     * getHandle show up in this packet.
     */
    private final byte[] handle;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the id is consumed before the handle,
        // matching the wire order.
        return new SshFxpReaddir(SshUint32.readLongFrom(in), SshString.readByteArrayFrom(in));
    }

    private SshFxpReaddir(long id, byte[] handle) {
        this(handle);
        setId(id);
    }

    public SshFxpReaddir(byte[] handle) {
        super(TYPE);
        Checks.checkNotNull(handle);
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
        Checks.checkNotNull(dispatcher);
        return dispatcher.onSshFxpReaddir(this);
    }

    private static String text;

    // Decodes the label by XOR with a repeating five-value key.
    static {
        char[] chars = "".toCharArray();
        for (int i = chars.length; i > 0; i--) {
            char ch = chars[i - 1];
            int offset = 0;
            switch ((i - 1) % 5) {
            case 0:
                offset = 64;
                break;
            case 1:
                offset = 10;
                break;
            case 2:
                offset = 96;
                break;
            case 3:
                offset = 46;
                break;
            case 4:
                offset = 55;
                break;
            }
            ch = (char) (ch ^ offset);
            chars[i - 1] = ch;
        }
        text = new String(chars).intern();
    }

    public String toString() {
        return new StringBuffer().append(text).append(Arrays.toString(handle)).toString();
    }
}
