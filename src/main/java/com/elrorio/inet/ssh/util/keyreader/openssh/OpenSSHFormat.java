/*
 * Decodes the text of a PEM private key file into a KeyPairSpec. The public restoreKeyPair reads a
 * Record from the text. When the Record has a DEK-Info header, it builds a decipher from the
 * global CipherFactory, using the algorithm name and a salt taken from the hex after the comma. It
 * then replaces the Record with one holding no headers and the decrypted bytes. Either way, the
 * abstract restoreKeyPair(Record) of a subclass turns the data into the key pair.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.crypto.Cipher;

/**
 * An OpenSSH (OpenSSL PEM) private key file, decrypted as its DEK-Info
 * header says with the global CipherFactory.
 */
public abstract class OpenSSHFormat {

    public static int controlFlag;

    protected abstract String getAlgorithm();

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    public KeyPairSpec restoreKeyPair(String text, String passphrase) throws IOException, FormatException {
        Record record = Record.readFrom(text);
        // The text before the comma names the cipher and the hex after it gives the salt; a header
        // without a comma is a FormatException.
        String dekInfo = record.getHeader("DEK-Info");
        if (dekInfo != null) {
            int comma = dekInfo.indexOf(',');
            if (comma < 0)
                throw new FormatException("bad DEK-Info: " + dekInfo);
            // Prefixing "01" keeps leading zero bytes that BigInteger would drop, and makes iv[0]
            // always 0x01. For "00A1", the value 0x0100A1 gives {0x01, 0x00, 0xA1}, so the salt
            // copied from index 1 is {0x00, 0xA1}. An empty hex part gives a salt of length 0.
            byte[] iv = new BigInteger("01" + dekInfo.substring(comma + 1), 16).toByteArray();
            byte[] salt = new byte[iv.length - 1];
            System.arraycopy(iv, 1, salt, 0, salt.length);
            try {
                Cipher cipher = CipherFactory.getGlobalInstance().createDecipher(dekInfo.substring(0, comma), new KeyFactory(passphrase, salt));
                // The new Record has empty headers, so getHeader("DEK-Info") on it returns null.
                record = new Record(new HashMap(), cipher.doFinal(record.getKeyPairData()));
            } catch (GeneralSecurityException e) {
                // Only the message is kept: the cause is not passed on.
                throw new FormatException(e.getMessage());
            }
        }
        return restoreKeyPair(record);
    }
}
