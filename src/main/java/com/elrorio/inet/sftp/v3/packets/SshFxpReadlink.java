package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReadlink extends SftpPacket implements Dispatchable {

    public static final int TYPE = 19;

    private static String toStringPrefix;

    public static SftpPacket readFrom(InputStream input) throws IOException {
        long id = SshUint32.readLongFrom(input);
        String path = SshString.readStringFrom(input);
        SftpPacket packet = new SshFxpReadlink(path);
        packet.setId(id);
        return packet;
    }

    private final String path;

    public SshFxpReadlink(String path) {
        super(TYPE);
        Checks.checkNotNull(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(path, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.checkNotNull(dispatcher);
        return ((PacketDispatcher3) dispatcher).onSshFxpReadlink(this);
    }

    public String toString() {
        return toStringPrefix + path;
    }

    static {
        char[] cArray = "".toCharArray();
        int n2 = cArray.length;
        char[] cArray2 = cArray;
        for (int i2 = 0; n2 > i2; ++i2) {
            char[] cArray3 = cArray2;
            int n3 = i2;
            char c2 = cArray2[n3];
            int n4 = '.';//46
            switch (i2 % 5) {
            case 0: {
                n4 = '.';
                //46
                break;
            }
            case 1: {
                n4 = 'F';
                //70
                break;
            }
            case 2: {
                n4 = '\u0004';
                //4
                break;
            }
            case 3: {
                n4 = 'I';
                //73
                break;
            }
            default: {
                n4 = '~';
                //126
            }
            }
            cArray3[n3] = (char)(c2 ^ n4);
        }
        toStringPrefix = new String(cArray2).intern();
    }

}
