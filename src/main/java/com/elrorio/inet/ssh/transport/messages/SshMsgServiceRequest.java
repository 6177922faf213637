/*
 * Represents transport message type 5, holding a single service name and built either from a raw
 * InputStream or from an SshReader. On the stream side the name travels as a length-prefixed byte
 * string, decoded and encoded through the charset named by CHARSET. On the reader and writer side,
 * SshReader.readString and SshWriter.writeString handle the String itself. Both directions must
 * use matching encodings for a name to round-trip.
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

public class SshMsgServiceRequest extends Message {

    public static final int TYPE = 5;

    private static final String DESCRIPTION_PREFIX = decode("");

    /**
     * Declared after DESCRIPTION_PREFIX; both static finals are set in textual order by decode,
     * which uses only local state, so their order does not matter.
     */
    private static final String CHARSET = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SshMsgServiceRequest readFrom(InputStream istr) throws IOException {
        Checks.checkNotNull(istr);
        // Bytes come first, then text: an unknown charset name surfaces as
        // UnsupportedEncodingException, and bytes that cannot be decoded become replacement
        // characters.
        String value = new String(SshString.readByteArrayFrom(istr), CHARSET);
        return new SshMsgServiceRequest(value);
    }

    public static Message readFrom(SshReader reader) throws IOException {
        Checks.checkNotNull(reader);
        String value = reader.readString();
        return new SshMsgServiceRequest(value);
    }

    private final String serviceName;

    public SshMsgServiceRequest(String serviceName)
    {
        super(TYPE);

        // Null names fail fast, so later writes and toString never see null.
        Checks.checkNotNull(serviceName);

        this.serviceName = serviceName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void writeTo(OutputStream ostr) throws IOException
    {
        super.writeTo(ostr);
        // Encoding uses the same CHARSET as readFrom(InputStream), so a name written here decodes
        // back to the same text there.
        SshString.writeByteArrayTo(serviceName.getBytes(CHARSET), ostr);
    }

    public void writeTo(SshWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeString(serviceName);
    }

    public String toString()
    {
        return DESCRIPTION_PREFIX + serviceName;
    }

}
