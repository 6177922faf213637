/*
 * Represents transport message type 6, which carries one service name. The InputStream path reads
 * and writes the name as an SSH string converted through the charset named by CHARSET. The
 * SshReader and SshWriter path leaves the text conversion to those classes, so the two paths agree
 * only if they use the same encoding. The name must be non-null at construction and cannot change
 * afterward.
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

public class SshMsgServiceAccept extends Message {

    public static final int TYPE = 6;

    /**
     * A charset name passed to String's constructor and to getBytes; an unknown name makes both
     * throw UnsupportedEncodingException, which is an IOException.
     */
    private static final String CHARSET = decode("");

    private static final String DESCRIPTION_PREFIX = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SshMsgServiceAccept readFrom(InputStream istr) throws IOException {
        Checks.checkNotNull(istr);
        // Raw bytes are read first and then turned into text; bytes that are not valid in the
        // charset are decoded as replacement characters.
        String value = new String(SshString.readByteArrayFrom(istr), CHARSET);
        return new SshMsgServiceAccept(value);
    }

    public static Message readFrom(SshReader reader) throws IOException {
        Checks.checkNotNull(reader);
        String value = reader.readString();
        return new SshMsgServiceAccept(value);
    }

    private final String serviceName;

    public SshMsgServiceAccept(String serviceName)
    {
        super(TYPE);

        // A null name is rejected here so that writeTo and toString can use it without a check.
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
        // Mirrors readFrom(InputStream): encode with CHARSET, then write with a length prefix.
        SshString.writeByteArrayTo(serviceName.getBytes(CHARSET), ostr);
    }

    public void writeTo(SshWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeString(serviceName);
    }

    public String toString()
    {
        // serviceName is never null here, so the text never ends in the word null.
        return DESCRIPTION_PREFIX + serviceName;
    }

}
