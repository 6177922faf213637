package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.sftp.v4.packets.AttributePresenceFlags2;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFsetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpLstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpMkdir2;
import com.elrorio.inet.sftp.v4.packets.SshFxpOpen2;
import com.elrorio.inet.sftp.v4.packets.SshFxpSetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpStat2;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Checks;

import java.io.IOException;

public class SftpClient4
extends SftpClient3 {
    public static final int VERSION = 4;
    static Class packetClass105;
    static Class packetClass104;
    static Class packetClass101;
    private static String[] classNames;

    static {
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
        super(4, connection, sftpConfiguration);
        this.setupReader();
        this.initProtocol();
    }

    protected SftpClient4(int n, Connection connection, SftpConfiguration sftpConfiguration) throws IOException {
        super(n, connection, sftpConfiguration);
    }

    protected void setupReader() {
        boolean bl = SftpRandomAccessFile2.ready;
        super.setupReader();
        Class class_ = packetClass105;
        if (!bl) {
            if (class_ == null) {
                class_ = SftpClient4.classFor(classNames[0]);
                packetClass105 = class_;
            } else {
                class_ = packetClass105;
            }
        }
        this.registerPacket(105, class_);
        class_ = packetClass104;
        if (!bl) {
            if (class_ == null) {
                class_ = SftpClient4.classFor(classNames[1]);
                packetClass104 = class_;
            } else {
                class_ = packetClass104;
            }
        }
        this.registerPacket(104, class_);
        class_ = packetClass101;
        if (!bl) {
            if (class_ == null) {
                class_ = SftpClient4.classFor(classNames[2]);
                packetClass101 = class_;
            } else {
                class_ = packetClass101;
            }
        }
        this.registerPacket(101, class_);
        if (Checks.counter != 0) {
            SftpRandomAccessFile2.ready = !bl;
        }
    }

    public JFile getFile(String string) {
        Checks.checkNotNull((Object) string);
        return new SftpFile4(string, this);
    }

    public JFile getFile(JFile jFile, String string) {
        Checks.checkNotNull(jFile);
        Checks.checkNotNull((Object) string);
        Checks.checkArgument(jFile instanceof SftpFile4, classNames[3]);
        return new SftpFile4((SftpFile4)jFile, string, this);
    }

    public JFile getFile(JFile baseParent, String name, SftpFileAttributes attributes) {
        Checks.checkNotNull(baseParent);
        Checks.checkNotNull((Object) name);
        Checks.checkArgument(baseParent instanceof SftpFile4, classNames[3]);
        Checks.checkArgument(attributes instanceof SftpFileAttributes2, classNames[4]);
        SftpFileAttributes2 attributes2 = (SftpFileAttributes2) attributes;
        return new SftpFile4((SftpFile4) baseParent, name, attributes2, this);
    }

    public void mkdir(String string, SftpFileAttributes sftpFileAttributes) throws SftpException {
        SshFxpMkdir2 sshFxpMkdir2 = new SshFxpMkdir2(string, (SftpFileAttributes2)sftpFileAttributes);
        this.sendStatusRequest(sshFxpMkdir2);
    }

    public SftpFileAttributes stat(String string) throws SftpException {
        SshFxpStat2 sshFxpStat2 = new SshFxpStat2(string, this.getStatFlags());
        return this.getStat(sshFxpStat2);
    }

    protected AttributePresenceFlags2 getStatFlags() {
        AttributePresenceFlags2 attributePresenceFlags2 = new AttributePresenceFlags2();
        attributePresenceFlags2.setCreateTimePresent();
        attributePresenceFlags2.setOwnerGroupPresent();
        attributePresenceFlags2.setPermissionsPresent();
        attributePresenceFlags2.setSizePresent();
        return attributePresenceFlags2;
    }

    public SftpFileAttributes lstat(String string) throws SftpException {
        SshFxpLstat2 sshFxpLstat2 = new SshFxpLstat2(string, this.getStatFlags());
        return this.getStat(sshFxpLstat2);
    }

    public SftpFileAttributes fstat(byte[] byArray) throws SftpException {
        SshFxpFstat2 sshFxpFstat2 = new SshFxpFstat2(byArray, this.getStatFlags());
        return this.getStat(sshFxpFstat2);
    }

    public void setStat(String string, SftpFileAttributes sftpFileAttributes) throws SftpException {
        SshFxpSetstat2 sshFxpSetstat2 = new SshFxpSetstat2(string, (SftpFileAttributes2)sftpFileAttributes);
        this.sendStatusRequest(sshFxpSetstat2);
    }

    public void setFstat(byte[] byArray, SftpFileAttributes sftpFileAttributes) throws SftpException {
        SshFxpFsetstat2 sshFxpFsetstat2 = new SshFxpFsetstat2(byArray, (SftpFileAttributes2)sftpFileAttributes);
        this.sendStatusRequest(sshFxpFsetstat2);
    }

    public byte[] open(String string, JFileOpenFlags jFileOpenFlags, JAcl.Mask mask, SftpFileAttributes sftpFileAttributes) throws SftpException {
        SshFxpOpen2 sshFxpOpen2 = new SshFxpOpen2(string, jFileOpenFlags, mask, (SftpFileAttributes2)sftpFileAttributes);
        return this.open(sshFxpOpen2);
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
