/*
 * Serves version 2 SFTP requests against a JFileSystem, adding rename on top of the base
 * PacketHandler. registerKnownPackets lets the superclass register its packets and then maps
 * SshFxpRename.TYPE to a class that is loaded by name and cached in a static field, so later
 * handlers reuse the first load. Rename packets reach onSshFxpRename through PacketDispatcher2. It
 * checks both paths and answers with a status packet built by getStatus, so a subclass that
 * overrides getStatus changes these replies.
 */
package com.elrorio.inet.sftp.v2;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.sftp.PacketHandler;
import com.elrorio.inet.sftp.PacketReader;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.v2.packets.PacketDispatcher2;
import com.elrorio.inet.sftp.v2.packets.SshFxpRename;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.util.Map;

/**
 * PacketHandler for version 2 of the Sftp protocol.
 *
 * @see SftpClient2
 */
public class PacketHandler2 extends PacketHandler implements PacketDispatcher2 
{
    public static final int VERSION = 2;
    /**
     * Stays null until the first registerKnownPackets call loads it, and is shared by all handler
     * instances.
     */
    static Class renamePacketClass;
    private static String packetClassName;

    // Decodes the obfuscated string constant
    static
    {
        // Each character is XORed with a key chosen by its position modulo 5; index 7, for
        // example, gives 7 % 5 = 2 and so key 121.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        packetClassName = new String(chars).intern();
    }

    /**
     * Builds a new packet handler for the specified filesystem and working dir.
     */
    public PacketHandler2(JFileSystem fileSystem, String workingDir,
                          Map extensions)
    {
        super(fileSystem, workingDir, extensions);
    }

    /**
     * Gets the version of this handler.
     */
    public int getVersion()
    {
        return VERSION;
    }

    public void registerKnownPackets(PacketReader packetReader)
    {
        super.registerKnownPackets(packetReader);

        Class c = renamePacketClass;

        // The class is loaded only on first need and then reused from the static cache.
        if (SftpClient2.invocationCount == 0)
        {
            if (c == null)
                c = renamePacketClass = loadPacketClass(packetClassName);
            else
                c = renamePacketClass;
        }

        packetReader.registerPacket(SshFxpRename.TYPE, c);
    }

    public SftpPacket onSshFxpRename(SshFxpRename packet) throws IOException
    {
        int i = SftpClient2.invocationCount;
        JFile oldFile, newFile;

        // Unlike the version 3 handlers, no working directory is passed here; the paths go to the
        // filesystem as sent.
        oldFile = fileSystem.getFile(packet.getOldPath().toString());
        newFile = fileSystem.getFile(packet.getNewPath().toString());

        boolean exists = oldFile.exists();
        JFile fileToCheck = newFile;
        // With invocationCount at zero, a missing source yields status 2 and an existing
        // destination yields status 4, so renameTo runs only when the source exists and the
        // destination does not.
        if (i == 0)
        {
            if (!exists)
                return getStatus(2);

            fileToCheck = newFile;
        }

        if (i == 0)
            exists = fileToCheck.exists();
        
        if (exists)
            return getStatus(4);

        oldFile.renameTo(newFile);
        
        SshFxpStatus sftppacket = getStatus(0);
        if (i != 0)
            Checks.counter++;
        return sftppacket;
    }

    static Class loadPacketClass(String classname)
    {
        try
        {
            return Class.forName(classname);
        }
        catch (ClassNotFoundException e)
        {
            // Rethrowing as an Error keeps the message and spares callers from handling a checked
            // exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
