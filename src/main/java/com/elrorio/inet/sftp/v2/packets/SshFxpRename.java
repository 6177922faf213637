/*
 * Carries an SFTP rename request: a request id plus an old and a new path. readFrom parses the
 * body from a stream, and writeTo emits it again after the superclass header, so both must keep
 * the same field order. accept double-dispatches to onSshFxpRename, which requires the dispatcher
 * to also implement PacketDispatcher2. toString joins the two paths with three text parts that the
 * static initializer prepares once.
 */
package com.elrorio.inet.sftp.v2.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the SSH2_FXP_RENAME packet.
 */
public class SshFxpRename extends SftpPacket implements Dispatchable 
{
    public static int instanceCount;
    /**
     * Type code 0x12, decimal 18; it is passed to the superclass and used by handlers to register
     * this class with a PacketReader.
     */
    public static final int TYPE = 0x12;

    private final String oldPath;
    private final String newPath;

    /**
     * Filled once by the static initializer; toString uses index 1 as a prefix, index 0 before
     * oldPath and index 2 before newPath.
     */
    private static String toStringParts[];

    // Decodes the obfuscated string constants
    static
    {
        String[] parts = new String[3];

        // Each of the three loops XORs characters with the same five keys, picked by position
        // modulo 5; index 12 uses 12 % 5 = 2, which is key 94.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        parts[0] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        parts[1] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        parts[2] = new String(chars).intern();

        toStringParts = parts;
    }

    public static SftpPacket readFrom(InputStream in) throws IOException
    {
        int i = instanceCount;
        SftpPacket packet;
        // The id comes first and is held as a long, which can hold the full unsigned 32-bit range.
        long id = SshUint32.readLongFrom(in);
        // Java evaluates arguments left to right, so the first string read becomes oldPath and the
        // second becomes newPath, matching the order writeTo uses.
        packet = new SshFxpRename(SshString.readStringFrom(in), SshString.readStringFrom(in));
        packet.setId(id);
        if (Checks.counter != 0)
            instanceCount = i + 1;
        return packet;
    }

    public SshFxpRename(String oldPath, String newPath)
    {
        super(TYPE);

        // Rejecting nulls here keeps writeTo and toString from meeting a null path later.
        Checks.checkNotNull(oldPath);
        Checks.checkNotNull(newPath);

        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    public String getOldPath()
    {
        return oldPath;
    }

    public String getNewPath()
    {
        return newPath;
    }

    /**
     * Writes the contents of this <code>SftpPacket</code> to the output stream.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        // The superclass writes its part first; the two paths follow in the same order readFrom
        // expects.
        super.writeTo(out);
        SshString.writeStringTo(oldPath, out);
        SshString.writeStringTo(newPath, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException
    {
        Checks.checkNotNull(dispatcher);
        // A dispatcher that does not implement PacketDispatcher2 fails here with a
        // ClassCastException.
        return ((PacketDispatcher2) dispatcher).onSshFxpRename(this);
    }

    public String toString()
    {
        int i = instanceCount;
        StringBuffer sb = new StringBuffer();
        sb.append(toStringParts[1]);
        sb.append(toStringParts[0]).append(oldPath);
        sb.append(toStringParts[2]).append(newPath);
        String s = sb.toString();
        if (i != 0)
            Checks.counter++;
        return s;
    }
}
