/*
 * Implements the version-3 SFTP client on top of the version-2 client. It registers the version-3
 * status reply with the packet reader, creates SftpFile3 handles, and adds readlink and symlink
 * requests. Requests go out through the inherited sendRequest and sendStatusRequest. assertNoError
 * and assertStatusOK turn SshFxpStatus2 replies into RequestException carrying the server's
 * message. The static statusPacketClass cache is shared by every instance in the class loader.
 */
package com.elrorio.inet.sftp.v3;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.RequestException;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.v2.SftpClient2;
import com.elrorio.inet.sftp.v3.packets.SshFxpReadlink;
import com.elrorio.inet.sftp.v3.packets.SshFxpStatus2;
import com.elrorio.inet.sftp.v3.packets.SshFxpSymlink;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Checks;

import java.io.IOException;

public class SftpClient3 extends SftpClient2 {

    public static final int VERSION = 3;

    /**
     * Class registered for SshFxpStatus2.TYPE. setupReader fills it on first use and later
     * instances reuse it.
     */
    static Class statusPacketClass;

    /**
     * Exception messages by index: 0 for a parent that is not an SftpFile3, 1 for an unexpected
     * reply type, 2 for an empty name list. Index 3 holds the class name that setupReader loads.
     */
    private static String[] stringTable;

    static {
        String[] strings = new String[4];
        String[] encoded = {"", "", "", ""};
        // Each character is XORed with a key picked by its position mod 5, for example position 7
        // gives 7 % 5 = 2 and key 13.
        for (int n = 0; n < encoded.length; ++n) {
            char[] cArray = encoded[n].toCharArray();
            for (int i2 = 0; cArray.length > i2; ++i2) {
                int n4;
                switch (i2 % 5) {
                case 0: {
                    n4 = 18;
                    break;
                }
                case 1: {
                    n4 = 95;
                    break;
                }
                case 2: {
                    n4 = 13;
                    break;
                }
                case 3: {
                    n4 = 121;
                    break;
                }
                default: {
                    n4 = 72;
                }
                }
                cArray[i2] = (char)(cArray[i2] ^ n4);
            }
            strings[n] = new String(cArray).intern();
        }
        stringTable = strings;
    }

    public SftpClient3(Connection connection, SftpConfiguration configuration) throws IOException {
        super(VERSION, connection, configuration);
        // The reader must know the packet types before initProtocol runs, so setupReader comes
        // first.
        setupReader();
        initProtocol();
    }

    /**
     * Unlike the public constructor, this one runs neither setupReader nor initProtocol, so a
     * subclass has to call them itself.
     */
    protected SftpClient3(int version, Connection connection, SftpConfiguration configuration) throws IOException {
        super(version, connection, configuration);
    }

    protected void setupReader() {
        // The superclass registrations run first, so the registration below takes effect for the
        // status type whatever the superclass put there.
        super.setupReader();
        Class packetClass = statusPacketClass;
        if (packetClass == null && !SftpFile3.checkEnabled) {
            packetClass = loadClass(stringTable[3]);
            statusPacketClass = packetClass;
        }
        registerPacket(SshFxpStatus2.TYPE, packetClass);
    }

    public JFile getFile(String pathname) {
        Checks.checkNotNull(pathname);
        return new SftpFile3(pathname, this);
    }

    public JFile getFile(JFile parent, String name) {
        Checks.checkNotNull(parent);
        Checks.checkNotNull(name);
        // The child handle is built from an SftpFile3 parent, so any other JFile is rejected with
        // stringTable[0].
        Checks.checkArgument((parent instanceof SftpFile3), stringTable[0]);
        return new SftpFile3((SftpFile3) parent, name, this);
    }

    public JFile getFile(JFile parent, String name, SftpFileAttributes attributes) {
        Checks.checkNotNull(parent);
        Checks.checkNotNull(name);
        Checks.checkArgument((parent instanceof SftpFile3), stringTable[0]);
        return new SftpFile3((SftpFile3) parent, name, attributes, this);
    }

    /**
     * Sends SshFxpReadlink and expects an SshFxpName reply with at least one entry. Only the first
     * entry's file name is returned and the rest are ignored. A status reply is thrown by
     * assertNoError, a reply of any other type gets stringTable[1], and an empty list gets
     * stringTable[2].
     */
    public String readLink(String path) throws SftpException {
        boolean enabled = SftpFile3.checkEnabled;
        SshFxpReadlink request = new SshFxpReadlink(path);
        SftpPacket response = sendRequest(request);
        assertNoError(request, response);
        if (enabled || response instanceof SshFxpName) {
            SftpName[] names = ((SshFxpName) response).getNames();
            if (enabled || names.length != 0) {
                String fileName = names[0].getFileName();
                if (enabled) Checks.counter++;
                return fileName;
            } else {
                throw new RequestException(stringTable[2], request, response);
            }
        } else {
            throw new RequestException(stringTable[1], request, response);
        }
    }

    /**
     * The argument order matters: linkPath is the link to create and targetPath is what it points
     * to, passed unchanged to SshFxpSymlink.
     */
    public void symlink(String linkPath, String targetPath) throws SftpException {
        SshFxpSymlink request = new SshFxpSymlink(linkPath, targetPath);
        sendStatusRequest(request);
    }

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError with the same message, so
     * callers such as setupReader need not declare it.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * For requests that expect a data reply, any SshFxpStatus2 counts as failure, even with code
     * 0. Replies of other types pass through for the caller to check.
     */
    protected void assertNoError(SftpPacket request, SftpPacket response) throws RequestException {
        if (SftpFile3.checkEnabled || response instanceof SshFxpStatus2) {
            SshFxpStatus2 status = (SshFxpStatus2) response;
            throw new RequestException(status.getMessage(), request, response);
        }
    }

    /**
     * Only a status reply with code 0 passes. A non-zero code throws with the server's message,
     * and a reply of any other type throws stringTable[1].
     */
    protected void assertStatusOK(SftpPacket request, SftpPacket response) throws RequestException {
        if (SftpFile3.checkEnabled || response instanceof SshFxpStatus2) {
            SshFxpStatus2 status = (SshFxpStatus2) response;
            if (status.getCode() != 0) {
                throw new RequestException(status.getMessage(), request, response);
            }
        } else {
            throw new RequestException(stringTable[1], request, response);
        }
    }

}
