/*
 * Serves SFTP requests against a JFileSystem and builds a reply packet for each one. dispatch
 * passes this handler to the packet's accept method, in visitor style, and the onSshFxp* methods
 * produce the replies. Open and opendir store an open random-access file, or a snapshot list of
 * directory entries, under a fresh byte-array handle. Later read, write, fstat, fsetstat, readdir
 * and close requests look that handle up in the files or dirs map. Paths resolve against the
 * working directory fixed at construction, except in realpath. registerKnownPackets maps wire
 * types to packet classes, and close releases every open file.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.file.JRandomAccessFile;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpAttrs;
import com.elrorio.inet.sftp.packets.SshFxpClose;
import com.elrorio.inet.sftp.packets.SshFxpData;
import com.elrorio.inet.sftp.packets.SshFxpFsetstat;
import com.elrorio.inet.sftp.packets.SshFxpFstat;
import com.elrorio.inet.sftp.packets.SshFxpHandle;
import com.elrorio.inet.sftp.packets.SshFxpInit;
import com.elrorio.inet.sftp.packets.SshFxpLstat;
import com.elrorio.inet.sftp.packets.SshFxpMkdir;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.packets.SshFxpOpen;
import com.elrorio.inet.sftp.packets.SshFxpOpendir;
import com.elrorio.inet.sftp.packets.SshFxpRead;
import com.elrorio.inet.sftp.packets.SshFxpReaddir;
import com.elrorio.inet.sftp.packets.SshFxpRealpath;
import com.elrorio.inet.sftp.packets.SshFxpRemove;
import com.elrorio.inet.sftp.packets.SshFxpRmdir;
import com.elrorio.inet.sftp.packets.SshFxpSetstat;
import com.elrorio.inet.sftp.packets.SshFxpStat;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.packets.SshFxpVersion;
import com.elrorio.inet.sftp.packets.SshFxpWrite;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.inet.ssh.util.Sequence;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * PacketHandler handles incoming SFTP packets and generates appropriate responses.
 *
 * @see com.elrorio.inet.sftp.packets.Dispatchable
 *
 */
public class PacketHandler implements PacketDispatcher {

    /**
     * Protocol version returned by getVersion and sent in the reply to the init packet.
     */
    public static final int VERSION = 1;

    /**
     * Backing file system; every path in a request is turned into a JFile through it.
     */
    protected final JFileSystem fileSystem;
    /**
     * Resolved once in the constructor; relative request paths are looked up under it.
     */
    protected final JFile workingDir;
    /**
     * Own copy of the caller's map, filled with putAll, so later changes to the caller's map do
     * not alter what the version reply advertises.
     */
    protected final Map extensions = new HashMap();
    // handles read from the wire are new arrays: the maps compare them by content
    private static final Comparator HANDLE_ORDER = new Comparator() {
        // Orders byte arrays lexicographically by content, so two separately read arrays with
        // equal bytes find the same map entry. A HashMap would compare byte[] keys by identity and
        // never match a handle sent back by the client.
        public int compare(Object a, Object b) {
            return Arrays.compare((byte[]) a, (byte[]) b);
        }
    };
    /**
     * Open file handles mapped to their JRandomAccessFile; entries are added by open and removed
     * by close.
     */
    protected Map files = new TreeMap(HANDLE_ORDER);
    /**
     * Directory handles mapped to a mutable list of the JFile entries not yet sent by readdir.
     */
    protected Map dirs = new TreeMap(HANDLE_ORDER);
    /**
     * Source of handle numbers; one counter is shared by file and directory handles, so the two
     * kinds get distinct numbers.
     */
    protected Sequence handleGenerator = new Sequence();


    /**
     * Both maps start empty; fileSystem and extensions must be non-null, and workingDirPath is
     * resolved right away through the file system.
     */
    public PacketHandler(final JFileSystem fileSystem, final String workingDirPath, final Map extensions) {
        Checks.notNull(fileSystem);
        Checks.notNull(extensions);
        this.fileSystem = fileSystem;
        this.workingDir = this.fileSystem.getFile(workingDirPath);
        this.extensions.putAll(extensions);
    }

    /**
     * Closes every file still open through this handler, then forgets all file and directory
     * handles. When not in debug mode, a failure to close one file is ignored and the loop goes on
     * to the next. Directory entries hold only lists, so they are just dropped.
     */
    public void close() {
        boolean debugMode = SftpPacket.debugMode;
        for (Iterator iterator = files.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry fileEntry = (Map.Entry)iterator.next();
            try {
                JRandomAccessFile file = (JRandomAccessFile) fileEntry.getValue();
                file.close();
            } catch (IOException e) {
                if (debugMode) break;
            }
            if (debugMode) return;
        }
        // Clearing after the loop makes any later use of an old handle get the not-found status.
        files.clear();
        dirs.clear();
    }

    /**
     * Registers one packet class for each of the sixteen request types this handler answers. Each
     * class is resolved by name from one fixed entry of decodedStrings and kept in a static field,
     * so it is loaded once per class loader. Each TYPE constant is paired with a specific array
     * index, so changing an index changes which class that wire type is parsed into.
     */
    public void registerKnownPackets(final PacketReader reader) {
        boolean debugMode = SftpPacket.debugMode;
        Checks.notNull(reader);
        // packet classes are loaded by name once and cached
        Class packetClass = packetClass1;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[11]);
            packetClass1 = packetClass;
        }
        reader.registerPacket(SshFxpInit.TYPE, packetClass);
        packetClass = packetClass3;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[5]);
            packetClass3 = packetClass;
        }
        reader.registerPacket(SshFxpOpen.TYPE, packetClass);
        packetClass = packetClass4;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[1]);
            packetClass4 = packetClass;
        }
        reader.registerPacket(SshFxpClose.TYPE, packetClass);
        packetClass = packetClass5;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[10]);
            packetClass5 = packetClass;
        }
        reader.registerPacket(SshFxpRead.TYPE, packetClass);
        packetClass = packetClass6;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[2]);
            packetClass6 = packetClass;
        }
        reader.registerPacket(SshFxpWrite.TYPE, packetClass);
        packetClass = packetClass7;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[15]);
            packetClass7 = packetClass;
        }
        reader.registerPacket(SshFxpLstat.TYPE, packetClass);
        packetClass = packetClass8;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[12]);
            packetClass8 = packetClass;
        }
        reader.registerPacket(SshFxpFstat.TYPE, packetClass);
        packetClass = packetClass9;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[9]);
            packetClass9 = packetClass;
        }
        reader.registerPacket(SshFxpSetstat.TYPE, packetClass);
        packetClass = packetClass10;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[7]);
            packetClass10 = packetClass;
        }
        reader.registerPacket(SshFxpFsetstat.TYPE, packetClass);
        packetClass = packetClass11;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[3]);
            packetClass11 = packetClass;
        }
        reader.registerPacket(SshFxpOpendir.TYPE, packetClass);
        packetClass = packetClass12;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[4]);
            packetClass12 = packetClass;
        }
        reader.registerPacket(SshFxpReaddir.TYPE, packetClass);
        packetClass = packetClass13;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[8]);
            packetClass13 = packetClass;
        }
        reader.registerPacket(SshFxpRemove.TYPE, packetClass);
        packetClass = packetClass14;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[14]);
            packetClass14 = packetClass;
        }
        reader.registerPacket(SshFxpMkdir.TYPE, packetClass);
        packetClass = packetClass15;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[6]);
            packetClass15 = packetClass;
        }
        reader.registerPacket(SshFxpRmdir.TYPE, packetClass);
        packetClass = packetClass16;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[13]);
            packetClass16 = packetClass;
        }
        reader.registerPacket(SshFxpRealpath.TYPE, packetClass);
        packetClass = packetClass17;
        if (!debugMode && packetClass == null) {
            packetClass = classForName(decodedStrings[0]);
            packetClass17 = packetClass;
        }
        reader.registerPacket(SshFxpStat.TYPE, packetClass);
        if (debugMode) {
            Checks.counter++;
        }
    }

    public int getVersion() {
        return VERSION;
    }

    /**
     * The dispatchable must be non-null; any IOException raised by the handler it reaches passes
     * on to the caller.
     */
    public SftpPacket dispatch(final Dispatchable dispatchable) throws IOException {
        Checks.notNull(dispatchable);
        return dispatchable.accept(this);
    }

    /**
     * Replies with this handler's version and the extensions copied in the constructor.
     */
    public SftpPacket onSshFxpInit(final SshFxpInit packet) {
        return new SshFxpVersion(getVersion(), extensions);
    }

    /**
     * Resolves the name under the working directory and refuses a directory with status 4.
     * Otherwise it opens the file with the client's flags and access type. The handle is created
     * only after the open succeeds, so a failing open leaves no entry behind.
     */
    public SftpPacket onSshFxpOpen(final SshFxpOpen packet) throws IOException {
        JFile file = fileSystem.getFile(workingDir, packet.getFileName());
        if (!SftpPacket.debugMode) {
            if (file.isDirectory()) return getStatus(4);
        }
        JRandomAccessFile randomAccessFile = file.getRandomAccessFile(packet.getFlags(), packet.getAccessType());
        byte[] handle = createNewHandle();
        files.put(handle, randomAccessFile);
        return new SshFxpHandle(handle);
    }

    /**
     * Turns the next sequence value into a byte array through SshUint32's string form, giving each
     * handle its own number.
     */
    protected byte[] createNewHandle() {
        return new SshUint32(handleGenerator.nextValue()).toString().getBytes();
    }

    /**
     * Takes a snapshot of the directory's entries when it is opened, so later readdir calls do not
     * see files added or removed afterwards. The entries are copied into an ArrayList because the
     * list from Arrays.asList has a fixed size and getNameFor removes entries from it.
     */
    public SftpPacket onSshFxpOpendir(final SshFxpOpendir packet) throws IOException {
        JFile file = fileSystem.getFile(workingDir, packet.getPath());
        if (!SftpPacket.debugMode) {
            if (!file.isDirectory()) return getStatus(4);
        }
        List children = new ArrayList(Arrays.asList(file.listFiles()));
        byte[] handle = createNewHandle();
        dirs.put(handle, children);
        return new SshFxpHandle(handle);
    }

    /**
     * Looks the handle up first among open files and then among directories. A file is closed and
     * its entry removed, with status 0. A directory entry is removed, also with status 0. A handle
     * found in neither map gets status 2.
     */
    public SftpPacket onSshFxpClose(final SshFxpClose packet) {
        boolean debugMode = SftpPacket.debugMode;
        byte[] handle = packet.getHandle();
        JRandomAccessFile file = (JRandomAccessFile)files.get(handle);
        Object opened = file;
        if (!debugMode) {
            if (opened != null) {
                try {
                    file.close();
                } catch (Exception e) {
                    // any error during closing, we don't care
                }
                files.remove(handle);
                return getStatus(0);
            }
            opened = dirs.get(handle);
        }
        List content = (List) opened;
        if (!debugMode) {
            if (content == null) return getStatus(2);
            dirs.remove(handle);
        }
        return getStatus(0);
    }

    /**
     * Seeks to the client's offset and reads into a buffer of at most 65536 bytes. For example, a
     * requested length of 100 gives a 100-byte buffer, while a length word of 0xFFFFFFFF is masked
     * to 4294967295 and capped at 65536. Only the bytes actually read go into the data reply, and
     * a read returning -1 (end of file) gives status 1.
     */
    public SftpPacket onSshFxpRead(final SshFxpRead packet) throws IOException {
        JRandomAccessFile file = (JRandomAccessFile)files.get(packet.getHandle());
        if (file == null) return getStatus(2);
        // the length is the client's uint32: a reply carries at most 64 KiB, a short read
        byte[] readBuffer = new byte[(int) Math.min(packet.getLen() & 0xffffffffL, 65536)];
        long offset = packet.getOffset();
        file.setFilePointer(offset);
        int bytesRead = file.read(readBuffer);
        return (bytesRead > -1) ? new SshFxpData(readBuffer, 0, bytesRead) : getStatus(1);
    }

    /**
     * Seeks to the client's offset before writing, so each write request is placed independently
     * of earlier ones; an unknown handle gets status 2.
     */
    public SftpPacket onSshFxpWrite(final SshFxpWrite packet) throws IOException {
        JRandomAccessFile file = (JRandomAccessFile)files.get(packet.getHandle());
        if (!SftpPacket.debugMode) {
            if (file == null) return getStatus(2);
            file.setFilePointer(packet.getOffset());
        }
        file.write(packet.getData());
        return getStatus(0);
    }

    /**
     * Returns status 1 once the handle's list has been drained, and status 2 for an unknown
     * handle.
     */
    public SftpPacket onSshFxpReaddir(final SshFxpReaddir packet) {
        List content = (List) dirs.get(packet.getHandle());
        if (!SftpPacket.debugMode) {
            if (content == null) return getStatus(2);
        }
        if (content.isEmpty()) {
            return getStatus(1);
        }
        return getNameFor(content);
    }

    /**
     * Builds names from the list and removes each entry as it is sent. The list held in dirs
     * therefore shrinks in place, and the next readdir continues from what is left. Outside debug
     * mode one call sends every remaining entry: a directory of three entries yields three names
     * on the first readdir and status 1 on the second.
     */
    protected SshFxpName getNameFor(final List files) {
        List names = new ArrayList(files.size());
        for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
            JFile file = (JFile)iterator.next();
            names.add(SftpName.forFile(file));
            iterator.remove();
            if (SftpPacket.debugMode) break;
        }
        return new SshFxpName(names);
    }

    /**
     * Fails with status 4 if anything, file or directory, already exists at the path.
     */
    public SftpPacket onSshFxpMkdir(final SshFxpMkdir packet) throws IOException {
        JFile dir = fileSystem.getFile(workingDir, packet.getPath());
        if (!SftpPacket.debugMode) {
            if (dir.exists()) return getStatus(4);
        }
        dir.createNewDirectory();
        return getStatus(0);
    }

    /**
     * Deletes a regular file: a missing path gives status 2 and a directory gives status 4.
     */
    public SftpPacket onSshFxpRemove(final SshFxpRemove packet) throws IOException {
        boolean debugMode = SftpPacket.debugMode;
        JFile file = fileSystem.getFile(workingDir, packet.getFileName());
        boolean exists = file.exists();
        if (!debugMode) {
            if (!exists) return getStatus(2);
            if (debugMode) {
                file.delete();
                return getStatus(0);
            }
            exists = file.isDirectory();
        }
        if (exists) return getStatus(4);
        file.delete();
        return getStatus(0);
    }

    /**
     * Deletes a directory: a missing path gives status 2 and a non-directory gives status 4. Only
     * dir.delete is called here, so whether a non-empty directory can go depends on JFile.
     */
    public SftpPacket onSshFxpRmdir(final SshFxpRmdir packet) throws IOException {
        boolean debugMode = SftpPacket.debugMode;
        JFile dir = fileSystem.getFile(workingDir, packet.getPath());
        boolean exists = dir.exists();
        if (!debugMode) {
            if (!exists) return getStatus(2);
            if (debugMode) {
                dir.deleteRecursive();
                return getStatus(0);
            }
            exists = dir.isDirectory();
        }
        if (!exists) return getStatus(4);
        dir.delete();
        return getStatus(0);
    }

    /**
     * Resolves the path with the single-argument getFile, not under workingDir. The reply is
     * always a single name built by getRealpathName.
     */
    public SftpPacket onSshFxpRealpath(final SshFxpRealpath packet) {
        JFile path = fileSystem.getFile(packet.getPath());
        ArrayList names = new ArrayList();
        names.add(getRealpathName(path));
        return new SshFxpName(names);
    }

    /**
     * Uses path.getPath() as the name and the file's toString() as the long name, with the file's
     * current attributes.
     */
    protected SftpName getRealpathName(final JFile path) {
        return new SftpName(path.getPath(), path.toString(), SftpFileAttributes.forFile(path));
    }

    /**
     * Status 2 for a missing path; otherwise the packet's attributes are applied to the file.
     */
    public SftpPacket onSshFxpSetstat(final SshFxpSetstat packet) throws IOException {
        JFile file = fileSystem.getFile(workingDir, packet.getPath());
        if (!file.exists()) return getStatus(2);
        packet.getAttrs().setupFileAttributes(file);
        return getStatus(0);
    }

    /**
     * Applies the attributes to the file behind an open handle, and gives status 2 for an unknown
     * handle.
     */
    public SftpPacket onSshFxpFsetstat(final SshFxpFsetstat packet) {
        JRandomAccessFile file = (JRandomAccessFile) files.get(packet.getHandle());
        if (file == null) return getStatus(2);
        packet.getAttrs().setupFileAttributes(file.getFile());
        return getStatus(0);
    }

    public SftpPacket onSshFxpStat(final SshFxpStat packet) throws IOException {
        JFile file = fileSystem.getFile(workingDir, packet.getPath());
        return stat(file);
    }

    /**
     * Checks that the path exists, then reports the attributes of the file returned by
     * getLinkTarget.
     */
    public SftpPacket onSshFxpLstat(final SshFxpLstat packet) throws IOException {
        JFile file = fileSystem.getFile(workingDir, packet.getPath());
        if (!file.exists()) return getStatus(2);
        return stat(file.getLinkTarget());
    }

    public SftpPacket onSshFxpFstat(final SshFxpFstat packet) throws IOException {
        JRandomAccessFile file = (JRandomAccessFile) files.get(packet.getHandle());
        if (file == null) return getStatus(2);
        return stat(file.getFile());
    }

    /**
     * Shared by stat, lstat and fstat: status 2 when the file does not exist, otherwise an attrs
     * reply built from the file.
     */
    protected SftpPacket stat(JFile file) throws IOException {
        if (!file.exists()) return getStatus(2);
        SftpFileAttributes attributes = SftpFileAttributes.forFile(file);
        return new SshFxpAttrs(attributes);
    }

    /**
     * Every status reply in this class goes through here. 0 is used for success, 1 for end of
     * data, 2 for an unknown handle or missing path, and 4 for a path of the wrong kind.
     */
    protected SshFxpStatus getStatus(int statusId) {
        return new SshFxpStatus(statusId);
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, an unchecked Error, so
     * registerKnownPackets needs no throws clause and a missing class stops registration at once.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Per-type cache filled by registerKnownPackets; a null field means that class has not been
     * resolved yet.
     */
    static Class packetClass1, packetClass3, packetClass4, packetClass5, packetClass6, packetClass7, packetClass8, packetClass9, 
        packetClass10, packetClass11, packetClass12, packetClass13, packetClass14, packetClass15, packetClass16, packetClass17;
    /**
     * Sixteen class names indexed by registerKnownPackets; assigned only after the static block
     * has filled every slot.
     */
    private static String[] decodedStrings;
    static {
        // Each of the sixteen blocks below decodes one literal by XORing every char with a key
        // that cycles through five values by position. For example, position 7 gives 7 % 5 = 2 and
        // uses 71. The result is interned and stored at the block's own index.
        String[] decodedStringsTmp = new String[16];
char[] chars0 = "".toCharArray();
int n;
int max0 = (n = (chars0.length));
// Position mod 5 selects the key, so positions 0, 5, 10 and so on share the value 25.
for(int i0=0;max0>i0;i0++) {
char c0 = chars0[i0];
switch (i0 % 5) {
case 0: n=25; break;
case 1: n=24; break;
case 2: n=71; break;
case 3: n=126; break;
default: n=38; break;
}
chars0[i0]=(char)(c0 ^ n);
}
decodedStringsTmp[0]=(new String(chars0)).intern();
char[] chars1 = "".toCharArray();
int n1;
int max1 = (n1 = (chars1.length));
for(int i1=0;max1>i1;i1++) {
char c1 = chars1[i1];
switch (i1 % 5) {
case 0: n1=25; break;
case 1: n1=24; break;
case 2: n1=71; break;
case 3: n1=126; break;
default: n1=38; break;
}
chars1[i1]=(char)(c1 ^ n1);
}
decodedStringsTmp[1]=(new String(chars1)).intern();
char[] chars2 = "".toCharArray();
int n2;
int max2 = (n2 = (chars2.length));
for(int i2=0;max2>i2;i2++) {
char c2 = chars2[i2];
switch (i2 % 5) {
case 0: n2=25; break;
case 1: n2=24; break;
case 2: n2=71; break;
case 3: n2=126; break;
default: n2=38; break;
}
chars2[i2]=(char)(c2 ^ n2);
}
decodedStringsTmp[2]=(new String(chars2)).intern();
char[] chars3 = "".toCharArray();
int n3;
int max3 = (n3 = (chars3.length));
for(int i3=0;max3>i3;i3++) {
char c3 = chars3[i3];
switch (i3 % 5) {
case 0: n3=25; break;
case 1: n3=24; break;
case 2: n3=71; break;
case 3: n3=126; break;
default: n3=38; break;
}
chars3[i3]=(char)(c3 ^ n3);
}
decodedStringsTmp[3]=(new String(chars3)).intern();
char[] chars4 = "".toCharArray();
int n4;
int max4 = (n4 = (chars4.length));
for(int i4=0;max4>i4;i4++) {
char c4 = chars4[i4];
switch (i4 % 5) {
case 0: n4=25; break;
case 1: n4=24; break;
case 2: n4=71; break;
case 3: n4=126; break;
default: n4=38; break;
}
chars4[i4]=(char)(c4 ^ n4);
}
decodedStringsTmp[4]=(new String(chars4)).intern();
char[] chars5 = "".toCharArray();
int n5;
int max5 = (n5 = (chars5.length));
for(int i5=0;max5>i5;i5++) {
char c5 = chars5[i5];
switch (i5 % 5) {
case 0: n5=25; break;
case 1: n5=24; break;
case 2: n5=71; break;
case 3: n5=126; break;
default: n5=38; break;
}
chars5[i5]=(char)(c5 ^ n5);
}
decodedStringsTmp[5]=(new String(chars5)).intern();
char[] chars6 = "".toCharArray();
int n6;
int max6 = (n6 = (chars6.length));
for(int i6=0;max6>i6;i6++) {
char c6 = chars6[i6];
switch (i6 % 5) {
case 0: n6=25; break;
case 1: n6=24; break;
case 2: n6=71; break;
case 3: n6=126; break;
default: n6=38; break;
}
chars6[i6]=(char)(c6 ^ n6);
}
decodedStringsTmp[6]=(new String(chars6)).intern();
char[] chars7 = "".toCharArray();
int n7;
int max7 = (n7 = (chars7.length));
for(int i7=0;max7>i7;i7++) {
char c7 = chars7[i7];
switch (i7 % 5) {
case 0: n7=25; break;
case 1: n7=24; break;
case 2: n7=71; break;
case 3: n7=126; break;
default: n7=38; break;
}
chars7[i7]=(char)(c7 ^ n7);
}
decodedStringsTmp[7]=(new String(chars7)).intern();
char[] chars8 = "".toCharArray();
int n8;
int max8 = (n8 = (chars8.length));
for(int i8=0;max8>i8;i8++) {
char c8 = chars8[i8];
switch (i8 % 5) {
case 0: n8=25; break;
case 1: n8=24; break;
case 2: n8=71; break;
case 3: n8=126; break;
default: n8=38; break;
}
chars8[i8]=(char)(c8 ^ n8);
}
decodedStringsTmp[8]=(new String(chars8)).intern();
char[] chars9 = "".toCharArray();
int n9;
int max9 = (n9 = (chars9.length));
for(int i9=0;max9>i9;i9++) {
char c9 = chars9[i9];
switch (i9 % 5) {
case 0: n9=25; break;
case 1: n9=24; break;
case 2: n9=71; break;
case 3: n9=126; break;
default: n9=38; break;
}
chars9[i9]=(char)(c9 ^ n9);
}
decodedStringsTmp[9]=(new String(chars9)).intern();
char[] chars10 = "".toCharArray();
int n10;
int max10 = (n10 = (chars10.length));
for(int i10=0;max10>i10;i10++) {
char c10 = chars10[i10];
switch (i10 % 5) {
case 0: n10=25; break;
case 1: n10=24; break;
case 2: n10=71; break;
case 3: n10=126; break;
default: n10=38; break;
}
chars10[i10]=(char)(c10 ^ n10);
}
decodedStringsTmp[10]=(new String(chars10)).intern();
char[] chars11 = "".toCharArray();
int n11;
int max11 = (n11 = (chars11.length));
for(int i11=0;max11>i11;i11++) {
char c11 = chars11[i11];
switch (i11 % 5) {
case 0: n11=25; break;
case 1: n11=24; break;
case 2: n11=71; break;
case 3: n11=126; break;
default: n11=38; break;
}
chars11[i11]=(char)(c11 ^ n11);
}
decodedStringsTmp[11]=(new String(chars11)).intern();
char[] chars12 = "".toCharArray();
int n12;
int max12 = (n12 = (chars12.length));
for(int i12=0;max12>i12;i12++) {
char c12 = chars12[i12];
switch (i12 % 5) {
case 0: n12=25; break;
case 1: n12=24; break;
case 2: n12=71; break;
case 3: n12=126; break;
default: n12=38; break;
}
chars12[i12]=(char)(c12 ^ n12);
}
decodedStringsTmp[12]=(new String(chars12)).intern();
char[] chars13 = "".toCharArray();
int n13;
int max13 = (n13 = (chars13.length));
for(int i13=0;max13>i13;i13++) {
char c13 = chars13[i13];
switch (i13 % 5) {
case 0: n13=25; break;
case 1: n13=24; break;
case 2: n13=71; break;
case 3: n13=126; break;
default: n13=38; break;
}
chars13[i13]=(char)(c13 ^ n13);
}
decodedStringsTmp[13]=(new String(chars13)).intern();
char[] chars14 = "".toCharArray();
int n14;
int max14 = (n14 = (chars14.length));
for(int i14=0;max14>i14;i14++) {
char c14 = chars14[i14];
switch (i14 % 5) {
case 0: n14=25; break;
case 1: n14=24; break;
case 2: n14=71; break;
case 3: n14=126; break;
default: n14=38; break;
}
chars14[i14]=(char)(c14 ^ n14);
}
decodedStringsTmp[14]=(new String(chars14)).intern();
char[] chars15 = "".toCharArray();
int n15;
int max15 = (n15 = (chars15.length));
for(int i15=0;max15>i15;i15++) {
char c15 = chars15[i15];
switch (i15 % 5) {
case 0: n15=25; break;
case 1: n15=24; break;
case 2: n15=71; break;
case 3: n15=126; break;
default: n15=38; break;
}
chars15[i15]=(char)(c15 ^ n15);
}
// The array is published to the static field only after all sixteen slots are set, so
// registerKnownPackets never sees a partly filled array.
decodedStringsTmp[15]=(new String(chars15)).intern();decodedStrings=decodedStringsTmp;
    }
}
