/*
 * Represents a transport message with type number 2 that carries an opaque byte payload. It is
 * built from an InputStream or an SshReader, written to an OutputStream or an SshWriter, and
 * handed to a TransportMessageDispatcher through accept. The constructor stores the given array
 * and getData returns that same reference, so callers share one array with the message.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgIgnore extends Message implements TransportDispatchable {

    public static final int TYPE = 2;

    /**
     * Computed once at class load by decode; toString returns it for every instance, whatever the
     * payload holds.
     */
    private static final String DESCRIPTION = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        // The key is picked by i % 5, so the sixth character (i = 5) reuses the first key, the
        // seventh the second, and so on.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Reads the payload as a length-prefixed SSH string; any exception thrown while reading is not
     * passed on but yields a message with an empty payload.
     */
    public static SshMsgIgnore readFrom(InputStream istr) {
        try {
            byte[] bytes = SshString.readByteArrayFrom(istr);
            return new SshMsgIgnore(bytes);
        } catch (Exception e) {
            return new SshMsgIgnore(new byte[0]);
        }
    }

    /**
     * Unlike the stream variant, errors from the reader reach the caller.
     */
    public static Message readFrom(SshReader reader) throws IOException {
        Checks.checkNotNull(reader);
        byte[] bytes = reader.readStringAsByteArray();
        return new SshMsgIgnore(bytes);
    }

    private final byte[] data;

    public SshMsgIgnore(byte[] data)
    {
        super(TYPE);

        Checks.checkNotNull(data);

        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    /**
     * The payload follows whatever Message writes and is encoded as an SSH string, the form
     * readFrom(InputStream) expects.
     */
    public void writeTo(OutputStream ostr) throws IOException
    {
        super.writeTo(ostr);
        SshString.writeByteArrayTo(data, ostr);
    }

    public void writeTo(SshWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeString(data);
    }

    /**
     * Double dispatch: the dispatcher's onSshMsgIgnore result is returned unchanged.
     */
    public boolean accept(TransportMessageDispatcher dispatcher) {
        return dispatcher.onSshMsgIgnore(this);
    }

    public String toString() {
        return DESCRIPTION;
    }
}
