package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.types.SshByte;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An SSH message: the payload of one binary packet, led by its type byte
 * (RFC 4253, 6). Subclasses write the type first (super.writeTo) and then
 * their fields; each has a static readFrom(InputStream) that reads the
 * fields after the type byte.
 */
public abstract class Message {

    protected int type;

    protected Message(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void writeTo(OutputStream out) throws IOException {
        SshByte.writeIntTo(type, out);
    }

    public void writeTo(SshWriter writer) throws IOException {
        writer.writeByte(type);
    }
}
