/*
 * Models the SFTP request, type code 9, that changes the attributes of a file named by path.
 * Unlike the single-field packets it has no private id constructor. readFrom reads the id into a
 * local, builds the packet from the path and an attribute block parsed by SftpFileAttributes, and
 * only then sets the id. writeTo keeps the same order: header first, then path, then attributes.
 * accept routes to the dispatcher's setstat callback.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpSetstat extends SftpPacket implements Dispatchable {

    public static final int TYPE = 9;

    private final String path;
    private final SftpFileAttributes attrs;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        // The id precedes the path on the wire, so it must be read before the constructor
        // arguments are parsed.
        long id = SshUint32.readLongFrom(in);
        SshFxpSetstat packet = new SshFxpSetstat(SshString.readStringFrom(in), SftpFileAttributes.readFrom(in));
        packet.setId(id);
        return packet;
    }

    public SshFxpSetstat(String path, SftpFileAttributes attrs) {
        super(TYPE);
        Checks.checkNotNull(path);
        Checks.checkNotNull(attrs);
        this.path = path;
        this.attrs = attrs;
    }

    public String getPath() {
        return path;
    }

    public SftpFileAttributes getAttrs() {
        return attrs;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(path, out);
        attrs.writeTo(out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return dispatcher.onSshFxpSetstat(this);
    }

    private static String[] labels;

    // Decodes the labels by XOR with a repeating five-value key.
    static {
        // Each of the three sources is decoded independently with the same key, restarting at key
        // position 0 for every string.
        String[] sources = {"", "", ""};
        String[] decoded = new String[sources.length];
        for (int i = 0; i < sources.length; i++) {
            char[] chars = sources[i].toCharArray();
            for (int j = chars.length; j > 0; j--) {
                char ch = chars[j - 1];
                int offset = 0;
                switch ((j - 1) % 5) {
                case 0:
                    offset = 55;
                    break;
                case 1:
                    offset = 1;
                    break;
                case 2:
                    offset = 71;
                    break;
                case 3:
                    offset = 70;
                    break;
                case 4:
                    offset = 2;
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
        // The labels are appended in the order 2, 0, 1, so array index is not print order; attrs
        // is rendered through its own toString.
        buffer.append(labels[2]);
        buffer.append(labels[0]).append(path);
        buffer.append(labels[1]).append(attrs);
        return buffer.toString();
    }
}
