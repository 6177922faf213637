/*
 * Models the SFTP request, type code 13, that asks the server to delete a file by name. A parsed
 * packet is built by reading the id and the file name in wire order, with the id attached through
 * the private constructor. A packet built through the public constructor gets no id there. writeTo
 * emits the superclass header followed by the name, and accept routes to the dispatcher's remove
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

public class SshFxpRemove extends SftpPacket implements Dispatchable {

    public static final int TYPE = 13;

    private final String fileName;

    public static SftpPacket readFrom(InputStream in) throws IOException {
        return new SshFxpRemove(SshUint32.readLongFrom(in), SshString.readStringFrom(in));
    }

    private SshFxpRemove(long id, String fileName) {
        this(fileName);
        setId(id);
    }

    public SshFxpRemove(String fileName) {
        super(TYPE);
        // Rejecting null here lets writeTo and toString use the field without further checks.
        Checks.checkNotNull(fileName);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(fileName, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return dispatcher.onSshFxpRemove(this);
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
                offset = 7;
                break;
            case 1:
                offset = 57;
                break;
            case 2:
                offset = 85;
                break;
            case 3:
                offset = 22;
                break;
            case 4:
                offset = 21;
                break;
            }
            ch = (char) (ch ^ offset);
            chars[i - 1] = ch;
        }
        // Interning makes the decoded label share one instance with any equal string constant.
        text = new String(chars).intern();
    }

    public String toString() {
        return new StringBuffer().append(text).append(fileName).toString();
    }
}
