/*
 * Extends the version 2 handler with readlink and symlink requests, answering each from the
 * JFileSystem with paths resolved against workingDir. registerKnownPackets reads the static
 * SftpFile3.checkEnabled flag once and lets PacketHandler2 register rename. It then maps the
 * readlink and symlink type codes to classes that are loaded by name and cached in static fields
 * shared by all handlers. Readlink replies carry an SshFxpName with one entry, while symlink
 * results and failures reply with a status packet. getStatus is overridden to build SshFxpStatus2,
 * so rename replies inherited from PacketHandler2 also take this form.
 */
package com.elrorio.inet.sftp.v3;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.sftp.PacketReader;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.v2.PacketHandler2;
import com.elrorio.inet.sftp.v3.packets.PacketDispatcher3;
import com.elrorio.inet.sftp.v3.packets.SshFxpReadlink;
import com.elrorio.inet.sftp.v3.packets.SshFxpStatus2;
import com.elrorio.inet.sftp.v3.packets.SshFxpSymlink;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SFTP version 3 packet handler.
 */
public class PacketHandler3 extends PacketHandler2 implements PacketDispatcher3 
{
    public static final int VERSION = 3;
    static Class readlinkPacketClass;
    static Class symlinkPacketClass;
    /**
     * Index 0 names the readlink packet class and index 1 the symlink class, as
     * registerKnownPackets uses them.
     */
    private static String packetClassNames[];

    // Decodes the obfuscated string constants
    static
    {
        String[] names = new String[2];

        // Both loops XOR each character with a key chosen by position modulo 5; index 6 gives 6 %
        // 5 = 1, which is key 21.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        names[0] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        names[1] = new String(chars).intern();

        packetClassNames = names;
    }

    /**
     * Builds a new packet handler for the specified filesystem and working dir.
     */
    public PacketHandler3(JFileSystem fileSystem, String workingDir,
                          Map extensions)
    {
        super(fileSystem, workingDir, extensions);
    }

    /**
     * Returns the version of the protocol used by this handler.
     */
    public int getVersion()
    {
        return VERSION;
    }

    /**
     * Registers packets that are valid in this session.
     */
    public void registerKnownPackets(PacketReader packetReader)
    {
        // Read once before any registration, so both packet choices below see the same value even
        // if the flag changes meanwhile.
        boolean checkEnabled = SftpFile3.checkEnabled;
        super.registerKnownPackets(packetReader);

        Class c = readlinkPacketClass;
        
        // With the flag off, each class is loaded on first need and then reused from its static
        // field.
        if (c == null && !checkEnabled)
            c = readlinkPacketClass = loadPacketClass(packetClassNames[0]);
        else
            c = readlinkPacketClass;
        
        packetReader.registerPacket(SshFxpReadlink.TYPE, c);
        
        c = symlinkPacketClass;
        
        if (c == null && !checkEnabled)
            c = symlinkPacketClass = loadPacketClass(packetClassNames[1]);
        else
            c = symlinkPacketClass;
        
        packetReader.registerPacket(SshFxpSymlink.TYPE, c);
    }

    public SftpPacket onSshFxpReadlink(SshFxpReadlink packet) throws IOException
    {
        // The request path is resolved against the handler's working directory.
        JFile base = fileSystem.getFile(workingDir, packet.getPath());
        JFile file = base;
        if (!SftpFile3.checkEnabled)
        {
            // Status 2 comes back only when the file is missing and getLinkTarget returns the very
            // same object; otherwise the reply describes whatever getLinkTarget returns.
            if (!file.exists() && file.getLinkTarget() == file)
                return getStatus(2);
            file = base.getLinkTarget();
        }
        
        // a link's target may be missing: the link still names it
        if (!file.exists() && file == base)
            return getStatus(2);

        // One SftpName built from the resolved file is the only entry in the reply.
        List names = new ArrayList();
        names.add(SftpName.forFile(file));
        return new SshFxpName(names);
    }

    public SftpPacket onSshFxpSymlink(SshFxpSymlink packet) throws IOException
    {
        boolean checkEnabled = SftpFile3.checkEnabled;
        JFile linkPath = fileSystem.getFile(workingDir, packet.getLinkPath());
        JFile targetPath = fileSystem.getFile(workingDir, packet.getTargetPath());
        JFile fileToLink = targetPath;
        // With the flag off, a missing target yields status 2; otherwise the link is created at
        // the link path, pointing to the target.
        if (!checkEnabled)
        {
            if (!fileToLink.exists())
                return getStatus(2);
            fileToLink = linkPath;
        }

        fileToLink.createNewLink(targetPath);

        SshFxpStatus sshfxpstatus = getStatus(0);
        if (Checks.counter != 0)
            SftpFile3.checkEnabled = !checkEnabled;
        return sshfxpstatus;
    }

    /**
     * Every status from this handler, inherited rename replies included, is an SshFxpStatus2 whose
     * two extra string arguments are empty.
     */
    protected SshFxpStatus getStatus(int statusCode)
    {
        return new SshFxpStatus2(statusCode, "", "");
    }

    static Class loadPacketClass(String classname)
    {
        try
        {
            return Class.forName(classname);
        }
        catch (ClassNotFoundException e)
        {
            // This method is static, so it hides rather than overrides
            // PacketHandler2.loadPacketClass; calls in this class use this copy.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
