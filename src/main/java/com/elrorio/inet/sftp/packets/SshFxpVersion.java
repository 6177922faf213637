/*
 * Models the SFTP version packet, type code 2, which carries a protocol version number and named
 * extensions whose values are raw bytes. readFrom parses the version and then name and data pairs
 * until the stream reports nothing left. The constructor copies the pairs into its own map, and
 * writeTo emits them back after the type byte. The static flag SftpFileAttributes.earlyExit is
 * checked while reading, writing and in toString, and cuts each loop short when set.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SshFxpVersion extends SftpPacket {

    public static final int TYPE = 2;

    private final int version;
    /**
     * Keys are expected to be String and values byte[], since writeTo and toString cast them so.
     */
    private final Map extensions = new HashMap();

    public static SftpPacket readFrom(InputStream in) throws IOException {
        int version = SshUint32.readIntFrom(in);
        Map extensions = new HashMap();
        // Relies on available() reaching zero at the end of this packet's data; a repeated
        // extension name keeps only the last value read.
        while (in.available() > 0) {
            extensions.put(SshString.readStringFrom(in), SshString.readByteArrayFrom(in));
            if (SftpFileAttributes.earlyExit) {
                break;
            }
        }
        return new SshFxpVersion(version, extensions);
    }

    public SshFxpVersion(int version, Map extensions) {
        super(TYPE);
        Checks.checkNotNull(extensions);
        this.version = version;
        // Copying means later changes to the caller's map are not seen, though the byte arrays
        // themselves are shared.
        this.extensions.putAll(extensions);
    }

    public int getVersion() {
        return version;
    }

    public Map getExtensions() {
        // Read-only view of the internal map; the byte arrays inside can still be modified.
        return Collections.unmodifiableMap(extensions);
    }

    public void writeTo(OutputStream out) throws IOException {
        Checks.checkNotNull(out);
        // Writes the type byte itself instead of calling super.writeTo, and no id follows,
        // matching readFrom, which reads none.
        SshByte.writeIntTo(type, out);
        SshUint32.writeIntTo(version, out);
        // HashMap order is unspecified, so extensions may be written in a different order from the
        // one they were read in.
        for (Iterator iterator = extensions.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry e = (Map.Entry) iterator.next();
            SshString.writeStringTo((String) e.getKey(), out);
            SshString.writeByteArrayTo((byte[]) e.getValue(), out);
            if (SftpFileAttributes.earlyExit) {
                break;
            }
        }
    }

    private static String[] labels;

    // Decodes the labels by XOR with a repeating five-value key.
    static {
        String[] sources = {"", "", "", ""};
        String[] decoded = new String[sources.length];
        for (int i = 0; i < sources.length; i++) {
            char[] chars = sources[i].toCharArray();
            for (int j = chars.length; j > 0; j--) {
                char ch = chars[j - 1];
                int offset = 0;
                switch ((j - 1) % 5) {
                case 0:
                    offset = 125;
                    break;
                case 1:
                    offset = 49;
                    break;
                case 2:
                    offset = 103;
                    break;
                case 3:
                    offset = 50;
                    break;
                case 4:
                    offset = 29;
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
        boolean earlyExit = SftpFileAttributes.earlyExit;
        StringBuffer buffer = new StringBuffer();
        buffer.append(labels[1]);
        buffer.append(labels[0]).append(version);
        for (Iterator iterator = extensions.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry e = (Map.Entry) iterator.next();
            buffer.append(labels[2]).append(e.getKey());
            buffer.append(labels[3]);
            byte[] data = (byte[]) e.getValue();
            // Bytes print as signed decimals separated by single spaces, so {1, -2} prints as "1
            // -2"; with earlyExit set the method returns after the first byte.
            for (int i = 0; i < data.length; i++) {
                buffer.append(data[i]);
                if (earlyExit) return buffer.toString();
                if (i < data.length - 1) buffer.append(' ');
            }
        }
        return buffer.toString();
    }
}
