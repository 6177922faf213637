/*
 * Version-4 SFTP client built on the version-3 client. The public constructor passes VERSION up,
 * registers the reply packet types, then runs protocol initialisation. Request methods wrap their
 * arguments in version-4 packets and cast the generic SftpFileAttributes to SftpFileAttributes2,
 * so callers must pass that subtype. Each stat-style request asks the server for create time,
 * owner/group, permissions and size. Handles returned by open are the input to fstat and setFstat.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.sftp.v4.packets.AttributePresenceFlags2;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.sftp.v4.packets.SshFxpAttrs2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFsetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpLstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpMkdir2;
import com.elrorio.inet.sftp.v4.packets.SshFxpName2;
import com.elrorio.inet.sftp.v4.packets.SshFxpOpen2;
import com.elrorio.inet.sftp.v4.packets.SshFxpSetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpStat2;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Checks;

import java.io.IOException;

public class SftpClient4
extends SftpClient3 {
    public static final int VERSION = 4;
    /**
     * Cached reply packet classes, resolved on first setupReader and shared by all clients.
     */
    static Class packetClass105;
    static Class packetClass104;
    static Class packetClass101;
    private static String[] classNames;

    static {
        // Entries 0 to 2 name the reply packet classes; entries 3 and 4 are the messages passed to
        // checkArgument.
        String[] names = new String[5];
        names[0] = unmask("");
        names[1] = unmask("");
        names[2] = unmask("");
        names[3] = unmask("");
        names[4] = unmask("");
        classNames = names;
    }

    // Strings of this class are stored masked and decoded once on class load.
    private static String unmask(String masked) {
        // Same scheme as in PacketHandler4, with a different key cycle; for example index 3 gives
        // 3 % 5 = 3 and key 120.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public SftpClient4(Connection connection, SftpConfiguration sftpConfiguration) throws IOException {
        super(VERSION, connection, sftpConfiguration);
        // Registers the reply types before initProtocol runs, so they are known by the time the
        // protocol is initialised.
        this.setupReader();
        this.initProtocol();
    }

    /**
     * Unlike the public constructor, this one calls neither setupReader nor initProtocol; both are
     * left to the subclass, which also supplies its own version.
     */
    protected SftpClient4(int version, Connection connection, SftpConfiguration sftpConfiguration) throws IOException {
        super(version, connection, sftpConfiguration);
    }

    protected void setupReader() {
        boolean bl = SftpRandomAccessFile2.ready;
        // Superclass registrations run first, then the version-4 attribute, name and status reply
        // classes are added on top.
        super.setupReader();
        Class class_ = packetClass105;
        if (!bl) {
            // Lazy lookup: resolved by name on the first call and cached for later calls.
            if (class_ == null) {
                class_ = SftpClient4.classFor(classNames[0]);
                packetClass105 = class_;
            } else {
                class_ = packetClass105;
            }
        }
        this.registerPacket(SshFxpAttrs2.TYPE, class_);
        class_ = packetClass104;
        if (!bl) {
            if (class_ == null) {
                class_ = SftpClient4.classFor(classNames[1]);
                packetClass104 = class_;
            } else {
                class_ = packetClass104;
            }
        }
        this.registerPacket(SshFxpName2.TYPE, class_);
        class_ = packetClass101;
        if (!bl) {
            if (class_ == null) {
                class_ = SftpClient4.classFor(classNames[2]);
                packetClass101 = class_;
            } else {
                class_ = packetClass101;
            }
        }
        this.registerPacket(SshFxpStatus.TYPE, class_);
        if (Checks.counter != 0) {
            SftpRandomAccessFile2.ready = !bl;
        }
    }

    public JFile getFile(String path) {
        Checks.checkNotNull(path);
        // Only builds a local SftpFile4 bound to this client; no request is sent in this method.
        return new SftpFile4(path, this);
    }

    public JFile getFile(JFile parent, String name) {
        Checks.checkNotNull(parent);
        Checks.checkNotNull(name);
        // The parent must be an SftpFile4 created for the version-4 protocol; classNames[3] is the
        // message used when it is not.
        Checks.checkArgument(parent instanceof SftpFile4, classNames[3]);
        return new SftpFile4((SftpFile4) parent, name, this);
    }

    public JFile getFile(JFile parent, String name, SftpFileAttributes attributes) {
        Checks.checkNotNull(parent);
        Checks.checkNotNull(name);
        Checks.checkArgument(parent instanceof SftpFile4, classNames[3]);
        // A null attributes argument fails the instanceof test as well, so it is rejected just
        // like a wrong subtype.
        Checks.checkArgument(attributes instanceof SftpFileAttributes2, classNames[4]);
        return new SftpFile4((SftpFile4) parent, name, (SftpFileAttributes2) attributes, this);
    }

    public void mkdir(String path, SftpFileAttributes attrs) throws SftpException {
        // A non-version-4 attribute object fails the cast with ClassCastException before any
        // packet is sent.
        this.sendStatusRequest(new SshFxpMkdir2(path, (SftpFileAttributes2) attrs));
    }

    public SftpFileAttributes stat(String path) throws SftpException {
        return this.getStat(new SshFxpStat2(path, this.getStatFlags()));
    }

    protected AttributePresenceFlags2 getStatFlags() {
        // A new flags object is built on each call, so callers may change it without affecting
        // later requests.
        AttributePresenceFlags2 attributePresenceFlags2 = new AttributePresenceFlags2();
        attributePresenceFlags2.setCreateTimePresent();
        attributePresenceFlags2.setOwnerGroupPresent();
        attributePresenceFlags2.setPermissionsPresent();
        attributePresenceFlags2.setSizePresent();
        return attributePresenceFlags2;
    }

    public SftpFileAttributes lstat(String path) throws SftpException {
        return this.getStat(new SshFxpLstat2(path, this.getStatFlags()));
    }

    public SftpFileAttributes fstat(byte[] handle) throws SftpException {
        // The handle is the byte array returned by open.
        return this.getStat(new SshFxpFstat2(handle, this.getStatFlags()));
    }

    public void setStat(String path, SftpFileAttributes attrs) throws SftpException {
        this.sendStatusRequest(new SshFxpSetstat2(path, (SftpFileAttributes2) attrs));
    }

    public void setFstat(byte[] handle, SftpFileAttributes attrs) throws SftpException {
        this.sendStatusRequest(new SshFxpFsetstat2(handle, (SftpFileAttributes2) attrs));
    }

    public byte[] open(String path, JFileOpenFlags flags, JAcl.Mask mask, SftpFileAttributes attrs) throws SftpException {
        // Returns the server's file handle, which later handle-based calls such as fstat and
        // setFstat take.
        return this.open(new SshFxpOpen2(path, flags, mask, (SftpFileAttributes2) attrs));
    }

    static Class classFor(String string) {
        try {
            return Class.forName(string);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
