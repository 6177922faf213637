/*
 * Models the key exchange message of type 30, which carries one multiple-precision integer: the
 * client's value e. readFrom parses only that mpint, so the caller must already have read the
 * message type. writeTo lets the superclass write its part first and then appends the mpint.
 */
package com.elrorio.inet.ssh.transport.kex.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class SshMsgKexDhInit
        extends Message {

    public static final int TYPE = 30;

    /**
     * Prefix that toString places before e.
     */
    private static String description = decode("");

    // XOR-decodes an embedded string
    private static String decode(String text) {
        // XORs each character with one of five keys, chosen by index modulo 5, and interns the
        // result; for example, index 7 uses key 44.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SshMsgKexDhInit readFrom(InputStream in) throws IOException {
        Checks.check(in);
        BigInteger clientValue = SshMpint.readBigIntegerFrom(in);
        return new SshMsgKexDhInit(clientValue);
    }


    private final BigInteger clientValue;

    /**
     * The value goes through Checks.check before it is stored.
     */
    public SshMsgKexDhInit(BigInteger clientValue) {
        super(TYPE);
        Checks.check(clientValue);
        this.clientValue = clientValue;
    }

    public BigInteger getE() {
        return clientValue;
    }

    public void writeTo(OutputStream out)
            throws IOException {
        // The superclass output must come first so that the mpint follows it on the wire.
        super.writeTo(out);
        SshMpint.writeBigIntegerTo(clientValue, out);
    }


    public String toString() {
        return (new StringBuffer())
                .append(description)
                .append(clientValue)
                .toString();
    }
}
