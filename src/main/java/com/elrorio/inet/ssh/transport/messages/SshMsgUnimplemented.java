/*
 * Represents transport message type 3, whose payload is one unsigned 32-bit message number. Both
 * read paths take that number as a long. Both write paths emit it as a uint32 after whatever
 * Message writes. toString appends the number to a decoded prefix.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUnimplemented extends Message {

    public static final int TYPE = 3;

    private static final String DESCRIPTION_PREFIX = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SshMsgUnimplemented readFrom(InputStream istr) throws IOException {
        Checks.checkNotNull(istr);
        long messageNo = SshUint32.readLongFrom(istr);
        return new SshMsgUnimplemented(messageNo);
    }

    public static Message readFrom(SshReader reader) throws IOException {
        Checks.checkNotNull(reader);
        long messageNo = reader.readUint32();
        return new SshMsgUnimplemented(messageNo);
    }

    /**
     * Kept in a long so that unsigned values above Integer.MAX_VALUE, such as 4294967295, stay
     * positive; the constructor does not check that the value fits in 32 bits.
     */
    private final long messageNo;

    public SshMsgUnimplemented(long messageNo)
    {
        super(TYPE);

        this.messageNo = messageNo;
    }

    public long getMessageNo()
    {
        return messageNo;
    }

    public void writeTo(OutputStream ostr) throws IOException
    {
        super.writeTo(ostr);
        // The long is written through SshUint32, matching the SshUint32.readLongFrom call in
        // readFrom(InputStream).
        SshUint32.writeLongTo(messageNo, ostr);
    }

    public void writeTo(SshWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeUint32(messageNo);
    }

    public String toString()
    {
        // String concatenation prints the long in decimal; for example, a messageNo of 90 gives
        // the prefix followed by 90.
        return DESCRIPTION_PREFIX + messageNo;
    }
}
