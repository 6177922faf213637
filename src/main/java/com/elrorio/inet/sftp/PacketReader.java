package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads SFTP packets: a uint32 length, then that many bytes, of which the
 * first is the packet type. The rest is handed to the static readFrom of
 * the class registered for that type.
 */
public class PacketReader {

    private final DataInputStream in;
    private final Hashtable packetClasses = new Hashtable();

    public PacketReader(InputStream in) {
        Checks.checkNotNull(in);
        this.in = new DataInputStream(in);
    }

    public void registerPacket(int type, Class packetClass) {
        Checks.checkNotNull(packetClass);
        packetClasses.put(new Integer(type), packetClass);
    }

    public SftpPacket readPacket() throws SftpException {
        byte[] body;
        try {
            long length = SshUint32.readLongFrom(in);
            body = new byte[length > 0 && length < Integer.MAX_VALUE ? (int) length : 0];
            in.readFully(body);
        } catch (IOException e) {
            throw new SftpException(e.toString());
        }
        int type = body.length > 0 ? body[0] & 0xff : -1;
        Class packetClass = (Class) packetClasses.get(new Integer(type));
        if (packetClass == null)
            throw new SftpException("unknown packet type " + type);
        return SftpPacket.readFrom(new ByteArrayInputStream(body, 1, body.length - 1), packetClass);
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
