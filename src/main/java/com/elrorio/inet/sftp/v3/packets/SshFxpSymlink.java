/*
 * Represents the request that asks the server to create a symbolic link, carrying a link path and
 * a target path. readFrom and writeTo use the same order: request id, link path, target path.
 * Swapping the two paths would create the link in the opposite direction. accept hands the packet
 * to PacketDispatcher3.onSshFxpSymlink.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpSymlink extends SftpPacket implements Dispatchable {

    public static final int TYPE = 20;

    /**
     * Reads from the stream starting at the request id, then the link path and the target path,
     * which is the order writeTo writes them.
     */
    public static SftpPacket readFrom(InputStream input) throws IOException {
        long id = SshUint32.readLongFrom(input);
        String linkPath = SshString.readStringFrom(input);
        String targetPath = SshString.readStringFrom(input);
        SftpPacket packet = new SshFxpSymlink(linkPath, targetPath);
        // The constructor takes no id, so it is set afterwards.
        packet.setId(id);
        return packet;
    }

    private final String linkPath;
    private final String targetPath;

    /**
     * Both paths must be non-null, and either may be empty.
     */
    public SshFxpSymlink(String linkPath, String targetPath) {
        super(TYPE);
        Checks.checkNotNull(linkPath);
        Checks.checkNotNull(targetPath);
        this.linkPath = linkPath;
        this.targetPath = targetPath;
    }

    public String getLinkPath() {
        return linkPath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    /**
     * The superclass part is written first, then the two strings in the order readFrom reads them.
     */
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(linkPath, out);
        SshString.writeStringTo(targetPath, out);
    }

    /**
     * A null dispatcher is rejected first. A dispatcher that is not a PacketDispatcher3 fails the
     * cast with ClassCastException.
     */
    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return ((PacketDispatcher3) dispatcher).onSshFxpSymlink(this);
    }

    /**
     * The output is labels[1], then labels[0] with the link path, then labels[2] with the target
     * path.
     */
    public String toString() {
        boolean bl = SshFxpStatus2.verbose;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(labels[1]);
        stringBuffer.append(labels[0]).append(linkPath);
        stringBuffer.append(labels[2]).append(targetPath);
        String result = stringBuffer.toString();
        if (Checks.counter != 0) SshFxpStatus2.verbose = !bl;
        return result;
    }

    /**
     * Three labels, built at class load in the index order toString uses.
     */
    private static String[] labels;
    static {
        String[] strings = new String[3];
        char[] chars = "".toCharArray();
        int n2 = chars.length;
        char[] cArray = chars;
        for (int i2 = 0; n2 > i2; ++i2) {
            char[] cArray2 = cArray;
            int n3 = i2;
            char c2 = cArray[n3];
            int n4 = 19;
            // The key cycles every five characters, for example position 2 gives 2 % 5 = 2 and key
            // 126. All three loops use the same cycle.
            switch (i2 % 5) {
            case 0: {
                n4 = 9;
                break;
            }
            case 1: {
                n4 = 19;
                break;
            }
            case 2: {
                n4 = 126;
                break;
            }
            case 3: {
                n4 = 19;
                break;
            }
            default: {
                n4 = 48;
            }
            }
            // The XOR writes into a copy returned by toCharArray, not into the literal.
            cArray2[n3] = (char)(c2 ^ n4);
        }
        String string = new String(cArray).intern();
        String string2 = string;
        strings[0] = string;
        char[] chars2 = "".toCharArray();
        int n5 = chars2.length;
        char[] cArray3 = chars2;
        // The second loop fills entry 1.
        for (int i3 = 0; n5 > i3; ++i3) {
            char[] cArray4 = cArray3;
            int n6 = i3;
            char c3 = cArray3[n6];
            int n7 = 19;
            switch (i3 % 5) {
            case 0: {
                n7 = 9;
                break;
            }
            case 1: {
                n7 = 19;
                break;
            }
            case 2: {
                n7 = 126;
                break;
            }
            case 3: {
                n7 = 19;
                break;
            }
            default: {
                n7 = 48;
            }
            }
            cArray4[n6] = (char)(c3 ^ n7);
        }
        string = new String(cArray3).intern();
        string2 = string;
        strings[1] = string;
        char[] chars3 = "".toCharArray();
        int n8 = chars3.length;
        char[] cArray5 = chars3;
        // The third loop fills entry 2.
        for (int i4 = 0; n8 > i4; ++i4) {
            char[] cArray6 = cArray5;
            int n9 = i4;
            char c4 = cArray5[n9];
            int n10 = 19;
            switch (i4 % 5) {
            case 0: {
                n10 = 9;
                break;
            }
            case 1: {
                n10 = 19;
                break;
            }
            case 2: {
                n10 = 126;
                break;
            }
            case 3: {
                n10 = 19;
                break;
            }
            default: {
                n10 = 48;
            }
            }
            cArray6[n9] = (char)(c4 ^ n10);
        }
        string = new String(cArray5).intern();
        string2 = string;
        strings[2] = string;
        // Publishing the array only after all three entries are built keeps toString from seeing a
        // partly filled table.
        SshFxpSymlink.labels = strings;
    }

}
