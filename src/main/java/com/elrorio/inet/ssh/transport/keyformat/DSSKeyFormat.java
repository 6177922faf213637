/*
 * Converts DSS public keys and signatures between the SSH wire encoding and the Java security API.
 * A public key travels as the algorithm name followed by the mpints p, q, g and y. A signature
 * travels as the name followed by a 40-byte string that holds r and s, 20 bytes each, while the
 * Java Signature engine produces and consumes DER sequences. sign turns DER into the SSH form and
 * getSignatureFrom turns the SSH form back into DER, so verifySignature expects DER bytes such as
 * those from getSignatureFrom. Failures from the underlying calls reach callers as
 * KeyFormatException.
 */
package com.elrorio.inet.ssh.transport.keyformat;

import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class DSSKeyFormat
        extends KeyFormat {

    public static final String JAVA_ALGORITHM = decode("");
    private static final String signatureAlgorithm = decode("");
    public static final String ALGORITHM = decode("");
    /**
     * Fixed widths of r and s in the SSH signature body: r fills bytes 0 to 19 and s fills bytes
     * 20 to 39.
     */
    private static final int R_LENGTH = 20;
    private static final int S_LENGTH = 20;
    /**
     * messages[0] is used as the charset name for the algorithm string, messages[1] and
     * messages[3] as texts for failed checks, and messages[2] as the text for a failed
     * verification.
     */
    private static String[] messages = {decode(""), decode(""), decode(""), decode("")};

    // XOR-decodes an embedded string
    private static String decode(String text) {
        // XORs each character with one of five cycling keys; index 5 wraps back to key 109.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


    public DSSKeyFormat() {
        super(ALGORITHM);
    }

    public PublicKey getKeyFrom(byte[] blob) throws KeyFormatException {
        Checks.check(blob);
        ByteArrayInputStream input = new ByteArrayInputStream(blob);
        try {
            // The blob must begin with this format's own algorithm name before the four mpints are
            // read.
            Checks.check((new String(SshString.readByteArrayFrom(input), messages[0])).equals(ALGORITHM), messages[1]);
            BigInteger p = SshMpint.readBigIntegerFrom(input);
            BigInteger q = SshMpint.readBigIntegerFrom(input);
            BigInteger g = SshMpint.readBigIntegerFrom(input);
            BigInteger y = SshMpint.readBigIntegerFrom(input);
            // DSAPublicKeySpec takes y first and then p, q and g, which differs from the wire
            // order.
            DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g);
            KeyFactory factory = KeyFactory.getInstance(JAVA_ALGORITHM);
            return factory.generatePublic(spec);
        } catch (Exception e) {
            // Any exception from parsing or key creation is wrapped, so callers see a single
            // exception type.
            throw new KeyFormatException(e);
        }
    }

    public byte[] format(PublicKey key) throws KeyFormatException {
        // Only a DSAPublicKey carries the p, q, g and y that this encoding needs.
        Checks.check(key instanceof DSAPublicKey, messages[3]);

        DSAPublicKey dsaKey = (DSAPublicKey) key;
        DSAParams params = dsaKey.getParams();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // Writes exactly the layout that getKeyFrom reads, so the two methods round-trip.
            SshString.writeByteArrayTo(ALGORITHM.getBytes(messages[0]), output);
            SshMpint.writeBigIntegerTo(params.getP(), output);
            SshMpint.writeBigIntegerTo(params.getQ(), output);
            SshMpint.writeBigIntegerTo(params.getG(), output);
            SshMpint.writeBigIntegerTo(dsaKey.getY(), output);
            return output.toByteArray();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    public byte[] getSignatureFrom(byte[] blob) throws KeyFormatException {
        int flag = KeyFormat.flag;
        Checks.check(blob);
        ByteArrayInputStream input = new ByteArrayInputStream(blob);
        byte[] result;
        try {
            Checks.check((new String(SshString.readByteArrayFrom(input), messages[0])).equals(ALGORITHM), messages[1]);
            byte[] signature = SshString.readByteArrayFrom(input);
            byte[] r = readIntegerBytes(signature, 0, R_LENGTH);
            byte[] s = readIntegerBytes(signature, R_LENGTH, S_LENGTH);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Writes the DER SEQUENCE tag 0x30. Its one-byte length counts r and s plus one tag
            // byte and one length byte for each; for example, 20 + 21 + 4 = 45.
            output.write(0x30);
            output.write(r.length + s.length + 4);

            // Writes the INTEGER tag 0x02 followed by r's length and bytes; s below uses the same
            // layout.
            output.write(0x02);
            output.write(r.length);
            output.write(r);

            output.write(0x02);
            output.write(s.length);
            output.write(s);
            result = output.toByteArray();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
        if (Checks.flag != 0) {
            flag++;
            KeyFormat.flag = flag;
        }
        return result;
    }

    public byte[] sign(byte[] data, PrivateKey key) throws KeyFormatException {
        int flag = KeyFormat.flag;
        Checks.check(data);
        Checks.check(key);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] result;
        try {
            Signature sig = Signature.getInstance(signatureAlgorithm);
            sig.initSign(key);
            sig.update(data);
            byte[] signature = sig.sign();

            // The JCA output is DER: byte 3 holds r's length, r starts at byte 4, s's length sits
            // two bytes after r ends, and s starts at 6 plus r's length. The arithmetic relies on
            // one-byte DER lengths. For example, with a 21-byte r, s's length is at index 26 and s
            // starts at index 27.
            byte[] r = padToLength(signature, 4, signature[3], R_LENGTH);
            byte[] s = padToLength(signature, 6 + signature[3], signature[3 + signature[3] + 2], S_LENGTH);
            byte[] concat = new byte[r.length + s.length];
            System.arraycopy(r, 0, concat, 0, r.length);
            System.arraycopy(s, 0, concat, r.length, s.length);
            // SSH form: the algorithm name, then r and s joined into one 40-byte string.
            SshString.writeByteArrayTo(ALGORITHM.getBytes(messages[0]), output);
            SshString.writeByteArrayTo(concat, output);
            result = output.toByteArray();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
        if (flag != 0) {
            int checksFlag = Checks.flag;
            checksFlag++;
            Checks.flag = checksFlag;
        }
        return result;
    }

    public void verifySignature(byte[] signature, byte[] data, PublicKey key) throws KeyFormatException {
        try {
            Signature sig = Signature.getInstance(signatureAlgorithm);
            sig.initVerify(key);
            sig.update(data);
            // A false result is thrown inside the try block, so it reaches the caller through the
            // catch, wrapped in a second KeyFormatException.
            if (!sig.verify(signature)) throw new KeyFormatException(messages[2]);
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }

    }

    public KeyPair generateKeyPair() throws KeyFormatException {
        try {

            KeyPairGenerator generator = KeyPairGenerator.getInstance(JAVA_ALGORITHM);
            // Keys are generated with a 1024-bit modulus.
            generator.initialize(1024);
            return generator.generateKeyPair();

        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }


    /**
     * With KeyFormat.flag at zero, this skips leading zero bytes. It then puts one zero byte back
     * in front when the first remaining byte has its high bit set, because Java bytes are signed
     * and DER would read that value as negative. For example, 20 bytes starting 00 9A become 19
     * bytes; 0x9A is negative, so newLength is 20 and the copy lands at index 1, after a 0x00.
     */
    private byte[] readIntegerBytes(byte[] array, int offset, int length) {
        int flag = KeyFormat.flag;
        while (flag == 0 && length > 0 && array[offset] == 0x00) {
            offset++;
            length--;
        }
        int newLength = (flag != 0) ? array[offset] + 1 : (array[offset] > 0x00) ? length : length + 1;
        byte extraByte = (flag != 0) ? array[offset] : (array[offset] > 0x00) ? (byte) 0x00 : (byte) 0x01;
        byte[] subArray = new byte[newLength];
        System.arraycopy(array, offset, subArray, extraByte, length);
        return subArray;
    }

    /**
     * While KeyFormat.flag is zero, this drops leading bytes as long as the value is longer than
     * newLength, which removes the sign byte that DER adds. It then right-aligns the value in a
     * zero-filled array. For example, a 21-byte r that starts with 0x00 keeps its last 20 bytes,
     * and a 19-byte r is copied to index 1, after one zero byte.
     */
    private byte[] padToLength(byte[] array, int offset, int length, int newLength) {
        while (length > newLength) {
            offset++;
            length--;
            if (KeyFormat.flag != 0) {
                break;
            }
        }

        byte[] subArray = new byte[newLength];
        System.arraycopy(array, offset, subArray, newLength - length, length);
        return subArray;
    }
}
