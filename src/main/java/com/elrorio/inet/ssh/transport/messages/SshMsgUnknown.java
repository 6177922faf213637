/*
 * Holds a transport message whose type number is not fixed by the class, together with its
 * remaining bytes, left uninterpreted. The class has no readFrom: a caller supplies the type and
 * the data. writeTo reproduces them after whatever Message writes, and accept routes the message
 * to the dispatcher's onSshMsgUnknown.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

public class SshMsgUnknown extends Message implements TransportDispatchable {

    private static final String DESCRIPTION_PREFIX = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The raw bytes after the type, stored and returned by reference without copying.
     */
    private final byte[] data;

    public SshMsgUnknown(int messageType, byte[] data)
    {
        super(messageType);

        Checks.checkNotNull(data);

        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    public void writeTo(OutputStream ostr) throws IOException
    {
        super.writeTo(ostr);
        // Written as-is with no length prefix, unlike SshMsgIgnore, so the bytes must already be
        // in wire form.
        ostr.write(data);
    }

    public void writeTo(SshWriter writer) throws IOException {
        super.writeTo(writer);
        writer.write(data);
    }

    public boolean accept(TransportMessageDispatcher dispatcher) {
        return dispatcher.onSshMsgUnknown(this);
    }

    public String toString()
    {
        // Appends the type field inherited from Message.
        return DESCRIPTION_PREFIX + type;
    }
}
