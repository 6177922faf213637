package com.elrorio.inet.sftp.v2;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpFile;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.util.Checks;

/**
 * Implementation of the <code>JFile</code> interface for version 2 of
 * the SFTP protocol.
 */
public class SftpFile2 extends SftpFile
{
    private static String destinationTypeMessage;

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
                    key = 57;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        destinationTypeMessage = new String(chars).intern();
    }

    /**
     * Creates a new <code>JFile</code> using the specified filename and
     * session.
     */
    public SftpFile2(String path, SftpClient2 client)
    {
        super(path, client);
    }

    /**
     * Creates a new <code>JFile</code> within the specified parent using the
     * specified filename and session.
     */
    public SftpFile2(SftpFile2 parent, String filename, SftpClient2 client)
    {
        super(parent, filename, client);
    }

    protected SftpFile2(SftpFile2 parent,
                        String filename,
                        SftpFileAttributes attrs,
                        SftpClient2 client)
    {
        super(parent, filename, attrs, client);
    }

    /**
     * Renames this <code>SftpFile2</code> using the specified <code>JFile</code>.
     */
    public void renameTo(JFile dest) throws SftpException
    {
        int invoke = SftpClient2.invocationCount;
        Checks.checkNotNull(dest);
        Checks.checkArgument(dest instanceof SftpFile, destinationTypeMessage);
        String newPath = dest.getPath();
        ((SftpClient2) client).rename(path, newPath);
        this.path = newPath;
        if (Checks.counter != 0)
            SftpClient2.invocationCount = invoke + 1;
    }
}
