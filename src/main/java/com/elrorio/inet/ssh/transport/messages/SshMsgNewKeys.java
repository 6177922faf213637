/*
 * Represents transport message type 21, which carries no payload beyond its type. Both readFrom
 * variants only check their argument for null and consume nothing from it. The class has no
 * writeTo of its own, so serialization is whatever Message provides.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Checks;

import java.io.InputStream;

public class SshMsgNewKeys extends Message {

    public static final int TYPE = 21;

    /**
     * Shared by every instance through toString, since the message has no fields to describe.
     */
    private static final String DESCRIPTION = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Reads no bytes, so the stream is left exactly where the caller had it.
     */
    public static SshMsgNewKeys readFrom(InputStream istr) {
        Checks.checkNotNull(istr);
        return new SshMsgNewKeys();
    }

    public static Message readFrom(SshReader reader) {
        Checks.checkNotNull(reader);
        return new SshMsgNewKeys();
    }

    public SshMsgNewKeys()
    {
        super(TYPE);
    }

    public String toString()
    {
        return DESCRIPTION;
    }
}
