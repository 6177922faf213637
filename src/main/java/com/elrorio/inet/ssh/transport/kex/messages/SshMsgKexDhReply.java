/*
 * Models the key exchange reply of type 31, which holds the server host key blob, the server value
 * f and a signature blob. readFrom reads a length-prefixed byte string, an mpint and another byte
 * string, in the same order that writeTo emits them. It expects the message type to have been read
 * already. The arrays are stored and returned as given, with no copy, so a caller that changes one
 * also changes the message.
 */
package com.elrorio.inet.ssh.transport.kex.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class SshMsgKexDhReply
        extends Message {

    public static final int TYPE = 31;

    public static int flag;

    /**
     * Two prefixes that toString joins ahead of f.
     */
    private static String[] labels = {decode(""), decode("")};

    // XOR-decodes an embedded string
    private static String decode(String text) {
        // Uses the same per-index XOR scheme as the other decoders, but with its own five keys;
        // for example, index 3 uses key 65.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * This field order must stay in step with writeTo, or a written message will not read back
     * correctly.
     */
    public static SshMsgKexDhReply readFrom(InputStream in) throws IOException {
        Checks.check(in);
        byte[] serverKey = SshString.readByteArrayFrom(in);
        BigInteger serverValue = SshMpint.readBigIntegerFrom(in);
        byte[] signature = SshString.readByteArrayFrom(in);
        return new SshMsgKexDhReply(serverKey, serverValue, signature);
    }

    private final byte[] serverHostKey;
    private final BigInteger serverValue;
    private final byte[] signature;

    /**
     * Each argument goes through Checks.check before any field is set.
     */
    public SshMsgKexDhReply(byte[] serverHostKey, BigInteger serverValue, byte[] signature) {
        super(TYPE);
        int flag = SshMsgKexDhReply.flag;
        Checks.check(serverHostKey);
        Checks.check(serverValue);
        Checks.check(signature);
        this.serverHostKey = serverHostKey;
        this.serverValue = serverValue;
        this.signature = signature;
        if (flag != 0) {
            int checksFlag = Checks.flag;
            checksFlag++;
            Checks.flag = checksFlag;
        }
    }

    public byte[] getServerHostKey() {
        return serverHostKey;
    }

    public BigInteger getF() {
        return serverValue;
    }

    public byte[] getSignature() {
        return signature;
    }

    /**
     * The superclass output goes first, then the three fields in the order that readFrom expects.
     */
    public void writeTo(OutputStream out)
            throws IOException {
        super.writeTo(out);
        SshString.writeByteArrayTo(serverHostKey, out);
        SshMpint.writeBigIntegerTo(serverValue, out);
        SshString.writeByteArrayTo(signature, out);
    }


    /**
     * Only the two labels and f are printed; the host key and the signature bytes are left out.
     */
    public String toString() {
        int flag = SshMsgKexDhReply.flag;
        String result = (new StringBuffer())
                .append(labels[0])
                .append(labels[1]).append(serverValue)
                .toString();
        if (Checks.flag != 0) {
            flag++;
            SshMsgKexDhReply.flag = flag;
        }
        return result;
    }
}
