/*
 * Models the SFTP request, type code 15, that asks the server to remove a directory at a path. It
 * follows the same shape as the other single-path requests. readFrom takes the id and then the
 * path, and the private constructor attaches the id after the public one validates the path.
 * writeTo appends the path to the superclass header, and accept calls the dispatcher's rmdir
 * callback.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRmdir extends SftpPacket implements Dispatchable {

    public static final int TYPE = 15;

    private final String path;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        return new SshFxpRmdir(SshUint32.readLongFrom(in), SshString.readStringFrom(in));
    }

    private SshFxpRmdir(long id, String path) {
        this(path);
        setId(id);
    }

    public SshFxpRmdir(String path) {
        super(TYPE);
        Checks.checkNotNull(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The superclass write must come first so the path follows the header fields on the wire.
     */
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(path, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return dispatcher.onSshFxpRmdir(this);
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
                offset = 4;
                break;
            case 1:
                offset = 54;
                break;
            case 2:
                offset = 27;
                break;
            case 3:
                offset = 119;
                break;
            case 4:
                offset = 36;
                break;
            }
            ch = (char) (ch ^ offset);
            chars[i - 1] = ch;
        }
        text = new String(chars).intern();
    }

    /**
     * Prints the decoded label directly followed by the path, with no separator added here.
     */
    public String toString() {
        return new StringBuffer().append(text).append(path).toString();
    }
}
