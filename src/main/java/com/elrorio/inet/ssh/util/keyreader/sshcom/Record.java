/*
 * Holds one key entry: the key algorithm name, the encryption algorithm name, a map of comment
 * headers and the raw key pair bytes. The constructor copies the map and the array, and the getter
 * hands out a fresh copy of the bytes, so callers cannot change the bytes the record holds.
 * decrypt and encrypt return new records with transformed bytes and a new encryption name; the
 * algorithm and comments are carried over, and this record is left unchanged. A record counts as
 * encrypted whenever its encryption name differs, ignoring case, from NO_ENCRYPTION.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

public class Record {

    public Record(String algorithm, String encryptionAlgorithm, Map comments, byte[] keyPairData) {
        Checks.checkNotNull(algorithm);
        Checks.checkNotNull(encryptionAlgorithm);
        Checks.checkNotNull(comments);
        Checks.checkNotNull(keyPairData);
        
        this.algorithm           = algorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        // The copies keep later changes to the caller's map or array from reaching this record.
        this.comments            = new HashMap(comments);
        this.keyPairData         = keyPairData.clone();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public boolean isEncrypted() {
        return !encryptionAlgorithm.equalsIgnoreCase(NO_ENCRYPTION);
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public String getComment(String key) {
        return comments.get(key);
    }

    public Iterator comments() {
        return comments.keySet().iterator();
    }

    public byte[] getKeyPairData() {
        return keyPairData.clone();
    }

    public Record decrypt(CipherFactory cipherFactory, IKeyFactory keyFactory) throws FormatException {
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);

        // An unencrypted record is returned as it is, so decrypt can be called on any record.
        if (!isEncrypted()) {
            return this;
        }

        try {
            Cipher cipher = cipherFactory.createDecipher(encryptionAlgorithm, keyFactory);

            // The result is marked NO_ENCRYPTION, so decrypting it again returns it unchanged; any
            // cipher or factory failure surfaces as FormatException carrying only the message.
            return new Record(algorithm, NO_ENCRYPTION, comments, cipher.doFinal(keyPairData));
        } catch (Exception e) {
            throw new FormatException(e.getMessage());
        }
    }

    public Record encrypt(String encryptionAlgorithm, CipherFactory cipherFactory, IKeyFactory keyFactory) throws FormatException  {
        Checks.checkNotNull(encryptionAlgorithm);
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);

        try {
            Cipher cipher = cipherFactory.createEncipher(encryptionAlgorithm, keyFactory);

            // This encrypts whatever bytes the record currently holds, and the new record carries
            // the given encryption name.
            return new Record(algorithm, encryptionAlgorithm, comments, cipher.doFinal(keyPairData));
        } catch (Exception e) {
            throw new FormatException(e.getMessage());
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer().append(algorithm);

        // Both branches append the same first label after the algorithm; only the second label
        // differs, showing whether the record is encrypted.
        String str = labels[0];
        if (!isEncrypted()) {
            buf.append(str);
            str = labels[1];
        } else {
            buf.append(str);
            str = labels[2];
        }

        return buf.append(str).toString();
    }

    private final String              algorithm;
    private final String              encryptionAlgorithm;
    private final Map<String, String> comments;
    private final byte[]              keyPairData;

    public static final String   NO_ENCRYPTION = "".intern();

    private static String[]      labels        = { "".intern(), "".intern(), "".intern() };


}
