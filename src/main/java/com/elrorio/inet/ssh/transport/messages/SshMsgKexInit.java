/*
 * Holds SSH_MSG_KEXINIT, with its 16-byte cookie and ten raw name-lists, and converts it to and
 * from the wire format. The index constants select lists in RFC order. getAlgorithms splits one
 * list into names for algorithm negotiation. toByteArray reproduces the payload that the key
 * exchange feeds into its hash.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;
import com.elrorio.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_KEXINIT: a cookie and the ten algorithm name-lists (RFC 4253, 7.1).
 */
public class SshMsgKexInit extends Message {

    public static final int TYPE = 20;

    public static final int KEX = 0;
    public static final int HOST_KEY = 1;
    public static final int ENCRYPTION_CS = 2;
    public static final int ENCRYPTION_SC = 3;
    public static final int MAC_CS = 4;
    public static final int MAC_SC = 5;
    public static final int COMPRESSION_CS = 6;
    public static final int COMPRESSION_SC = 7;
    /**
     * LISTS counts all ten lists, including the two language lists at indices 8 and 9, which have
     * no named constant.
     */
    public static final int LISTS = 10;

    public static SshMsgKexInit readFrom(InputStream in) throws IOException {
        Checks.checkNotNull(in);
        byte[] cookie = new byte[16];
        // readFully throws EOFException if fewer than 16 cookie bytes remain.
        new DataInputStream(in).readFully(cookie);
        String[] lists = new String[LISTS];
        for (int i = 0; i < LISTS; i++)
            lists[i] = SshString.readStringFrom(in);
        // Any nonzero byte counts as true. End of stream (-1) reads as false here and fails at the
        // next read.
        boolean follows = in.read() > 0;
        // Reads and discards the reserved uint32.
        SshUint32.readLongFrom(in);
        return new SshMsgKexInit(cookie, lists, follows);
    }

    private final byte[] cookie;
    private final String[] lists;
    private final boolean firstKexPacketFollows;

    /** lists: the ten comma-separated name-lists in the order of RFC 4253, 7.1 */
    public SshMsgKexInit(byte[] cookie, String[] lists, boolean firstKexPacketFollows) {
        super(TYPE);
        // Only the sizes are checked. The arrays are kept as given, not copied.
        Checks.checkArgument(cookie.length == 16 && lists.length == LISTS, "cookie or name-lists");
        this.cookie = cookie;
        this.lists = lists;
        this.firstKexPacketFollows = firstKexPacketFollows;
    }

    /** The names of the list at index (KEX, HOST_KEY, ...), in order of preference. */
    public String[] getAlgorithms(int index) {
        return Strings.split(lists[index], ",", true);
    }

    public boolean firstKexPacketFollows() {
        return firstKexPacketFollows;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        out.write(cookie);
        for (int i = 0; i < LISTS; i++)
            SshString.writeStringTo(lists[i], out);
        (firstKexPacketFollows ? SshBoolean.TRUE : SshBoolean.FALSE).writeTo(out);
        // The reserved field is always written as 0.
        SshUint32.writeLongTo(0, out);
    }

    /** The payload as sent, for the exchange hash (RFC 4253, 8). */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Produces the full payload through writeTo, starting with what Message.writeTo emits. A
        // KEXINIT received from a peer is re-encoded here, so its hash input comes from the parsed
        // fields.
        writeTo(out);
        return out.toByteArray();
    }

    public String toString() {
        return "SSH_MSG_KEXINIT " + lists[KEX] + "; " + lists[HOST_KEY];
    }
}
