package com.elrorio.inet.sftp.v2;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpClient;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.packets.SshFxpRename;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Checks;

import java.io.IOException;

/**
 * SftpClient for version 2 of the SFTP protocol.
 */
public class SftpClient2 extends SftpClient
{
    public static final int VERSION = 2;
    public static int invocationCount;
    private static String parentTypeMessage;

    // Decodes the obfuscated string constant
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        parentTypeMessage = new String(chars).intern();
    }

    /**
     * Creates a new version 2 SftpClient using the specified connection.
     */
    public SftpClient2(Connection con, SftpConfiguration config)
            throws IOException
    {
        super(VERSION, con, config);
        setupReader();        
        initProtocol();
    }

    protected SftpClient2(int version, Connection con, SftpConfiguration config) throws IOException
    {
        super(version, con, config);
    }

    /**
     * Returns a new <code>JFile</code> for the specified path.
     */
    public JFile getFile(String path)
    {
        Checks.checkNotNull(path);
        return new SftpFile2(path, this);
    }

    /**
     * Returns a new <code>JFile</code> that represents a file in the parent
     * directory specified by parent and that has the given name.
     */
    public JFile getFile(JFile parent, String child)
    {
        Checks.checkNotNull(parent);
        Checks.checkNotNull(child);
        Checks.checkArgument(parent instanceof SftpFile2, parentTypeMessage);
        return new SftpFile2((SftpFile2) parent, child, this);
    }

    /**
     * Returns a new <code>JFile</code> that represents a file in the parent
     * directory specified by parent and that has the given name.
     */
    public JFile getFile(JFile parent, String child,
                         SftpFileAttributes attrs)
    {
        Checks.checkNotNull(parent);
        Checks.checkNotNull(child);
        Checks.checkArgument(parent instanceof SftpFile2, parentTypeMessage);
        return new SftpFile2((SftpFile2) parent, child, attrs, this);
    }

    public void rename(String oldPath, String newPath)
            throws SftpException
    {
        SshFxpRename packet = new SshFxpRename(oldPath, newPath);
        sendStatusRequest(packet);
    }
}
