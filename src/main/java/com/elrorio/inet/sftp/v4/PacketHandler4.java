/*
 * Adds protocol version 4 to the version-3 server handler. registerKnownPackets registers the
 * version-4 request packet classes with a PacketReader. The reply helpers build name and attribute
 * replies from SftpName2 and SftpFileAttributes2, which take their data from a JFile. The packet
 * Class objects are looked up by name through classFor and cached in static fields, so each lookup
 * happens once per class load and is shared by every handler instance.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.sftp.PacketReader;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.v3.PacketHandler3;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.sftp.v4.packets.SftpName2;
import com.elrorio.inet.sftp.v4.packets.SshFxpAttrs2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFsetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpLstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpMkdir2;
import com.elrorio.inet.sftp.v4.packets.SshFxpName2;
import com.elrorio.inet.sftp.v4.packets.SshFxpSetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpStat2;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PacketHandler4
extends PacketHandler3 {
    /**
     * Value reported by getVersion, and the version this handler speaks.
     */
    public static final int VERSION = 4;
    /**
     * Cached packet classes, null until registerKnownPackets first resolves them; being static,
     * one resolution serves all instances.
     */
    static Class packetClass72;
    static Class packetClass82;
    static Class packetClass92;
    static Class packetClass102;
    static Class packetClass142;
    static Class packetClass172;
    /**
     * Indexed out of registration order: lstat uses index 5, fstat 2, setstat 3, fsetstat 1, mkdir
     * 0 and stat 4.
     */
    private static String[] classNames;

    static {
        String[] names = new String[6];
        names[0] = unmask("");
        names[1] = unmask("");
        names[2] = unmask("");
        names[3] = unmask("");
        names[4] = unmask("");
        names[5] = unmask("");
        classNames = names;
    }

    // Strings of this class are stored masked and decoded once on class load.
    private static String unmask(String masked) {
        // Each char is XORed with a key chosen by its position modulo 5, so the keys repeat every
        // five chars; for example index 7 gives 7 % 5 = 2 and key 20. XOR undoes itself, so
        // applying the same keys to the output gives back the input.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical String instance for equal text.
        return new String(chars).intern();
    }

    public PacketHandler4(JFileSystem fileSystem, String workingDir, Map extensions) {
        super(fileSystem, workingDir, extensions);
    }

    public int getVersion() {
        return VERSION;
    }

    public void registerKnownPackets(PacketReader packetReader) {
        boolean bl = SftpRandomAccessFile2.ready;
        // Superclass registrations run first, so the version-3 packet set is in place before the
        // version-4 types are added.
        super.registerKnownPackets(packetReader);
        Class class_ = packetClass72;
        if (!bl) {
            // Lazy lookup: the first call resolves the class with Class.forName and stores it, and
            // later calls reuse the cached object.
            if (class_ == null) {
                class_ = PacketHandler4.classFor(classNames[5]);
                packetClass72 = class_;
            } else {
                class_ = packetClass72;
            }
        }
        packetReader.registerPacket(SshFxpLstat2.TYPE, class_);
        class_ = packetClass82;
        if (!bl) {
            if (class_ == null) {
                class_ = PacketHandler4.classFor(classNames[2]);
                packetClass82 = class_;
            } else {
                class_ = packetClass82;
            }
        }
        packetReader.registerPacket(SshFxpFstat2.TYPE, class_);
        class_ = packetClass92;
        if (!bl) {
            if (class_ == null) {
                class_ = PacketHandler4.classFor(classNames[3]);
                packetClass92 = class_;
            } else {
                class_ = packetClass92;
            }
        }
        packetReader.registerPacket(SshFxpSetstat2.TYPE, class_);
        class_ = packetClass102;
        if (!bl) {
            if (class_ == null) {
                class_ = PacketHandler4.classFor(classNames[1]);
                packetClass102 = class_;
            } else {
                class_ = packetClass102;
            }
        }
        packetReader.registerPacket(SshFxpFsetstat2.TYPE, class_);
        class_ = packetClass142;
        if (!bl) {
            if (class_ == null) {
                class_ = PacketHandler4.classFor(classNames[0]);
                packetClass142 = class_;
            } else {
                class_ = packetClass142;
            }
        }
        packetReader.registerPacket(SshFxpMkdir2.TYPE, class_);
        class_ = packetClass172;
        if (!bl) {
            if (class_ == null) {
                class_ = PacketHandler4.classFor(classNames[4]);
                packetClass172 = class_;
            } else {
                class_ = packetClass172;
            }
        }
        packetReader.registerPacket(SshFxpStat2.TYPE, class_);
        if (bl) {
            Checks.counter = 1 + Checks.counter;
        }
    }

    protected SshFxpName getNameFor(List files) {
        // Sized to the input, because each file yields exactly one name entry.
        ArrayList names = new ArrayList(files.size());
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            names.add(SftpName2.forFile((JFile) iterator.next()));
            // Removes each file from the caller's list as it is converted, so the list is drained
            // and must support Iterator.remove.
            iterator.remove();
            if (SftpRandomAccessFile2.ready) {
                break;
            }
        }
        return new SshFxpName2(names);
    }

    protected SftpName getRealpathName(JFile path) {
        // The realpath reply carries the path string together with the version-4 attributes read
        // from the same file.
        return new SftpName2(path.getPath(), SftpFileAttributes2.forFile(path));
    }

    protected SftpPacket stat(JFile file) throws IOException {
        if (!file.exists()) {
            // Status 2 is the SFTP no-such-file code; no attributes are read for a missing file.
            return this.getStatus(2);
        }
        return new SshFxpAttrs2(SftpFileAttributes2.forFile(file));
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error that
     * keeps only the message, so callers need no throws clause.
     */
    static Class classFor(String string) {
        try {
            return Class.forName(string);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
