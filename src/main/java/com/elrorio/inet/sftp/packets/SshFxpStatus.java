/*
 * Models the SFTP status reply, type code 101, which carries a request id and a numeric result
 * code. readFrom reads the id and then the code as 32-bit values, and writeTo appends the code
 * after the superclass header. It does not implement Dispatchable and has no accept method, so it
 * is not routed through a PacketDispatcher.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatus extends SftpPacket {

    public static final int TYPE = 101;

    /**
     * Protected so subclasses can read it directly; it is set once in the constructor and not
     * validated, so any int is accepted.
     */
    protected final int code;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        return new SshFxpStatus(SshUint32.readLongFrom(in), SshUint32.readIntFrom(in));
    }

    private SshFxpStatus(long id, int code) {
        this(code);
        setId(id);
    }

    public SshFxpStatus(int code) {
        super(TYPE);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshUint32.writeIntTo(code, out);
    }

    private static String[] labels;

    // Decodes the labels by XOR with a repeating five-value key.
    static {
        String[] sources = {"", ""};
        String[] decoded = new String[sources.length];
        for (int i = 0; i < sources.length; i++) {
            char[] chars = sources[i].toCharArray();
            for (int j = chars.length; j > 0; j--) {
                char ch = chars[j - 1];
                int offset = 0;
                switch ((j - 1) % 5) {
                case 0:
                    offset = 6;
                    break;
                case 1:
                    offset = 26;
                    break;
                case 2:
                    offset = 16;
                    break;
                case 3:
                    offset = 112;
                    break;
                case 4:
                    offset = 37;
                    break;
                }
                ch = (char) (ch ^ offset);
                chars[j - 1] = ch;
            }
            decoded[i] = new String(chars).intern();
        }
        labels = decoded;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // labels[1] is printed before labels[0], which precedes the code rendered in decimal.
        buffer.append(labels[1]);
        buffer.append(labels[0]).append(code);
        return buffer.toString();
    }
}
