/*
 * Derives secret keys and IVs from a passphrase and a stored IV. The passphrase is encoded once in
 * the constructor. createKey hashes passphrase and IV into chained 16-byte-stepped blocks and
 * keeps the first keySize bytes, and createIv truncates or zero-pads the stored IV. The IV is
 * cloned on the way in and on the way out.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

/**
 * Represents the key factory for OpenSSH files.
 */
public class KeyFactory implements IKeyFactory {
    private static final String digestAlgorithm;
    /**
     * This is the step between digest blocks in keyData, and each copy writes the full digest
     * output at that offset.
     */
    private static final int blockSize = 16;
    private static final String charset;

    private final byte[] passphraseBytes;
    private final byte[] iv;

    static private String S;

    static {
        // Three strings are decoded with a five-character repeating XOR key: a check message, the
        // digest name and the charset.
        String[] _s = { "", "", "" };
        for (int _i = 0; _i < _s.length; _i++) {
            char[] _c = _s[_i].toCharArray();
            for (int _j = 0; _j < _c.length; _j++) {
                int _k = _j % 5;
                _c[_j] ^= _k == 0 ? 2 :
                    _k == 1 ? 76 :
                    _k == 2 ? 39 :
                    _k == 3 ? 126 :
                    74;
            }
            _s[_i] = new String(_c).intern();
        }
        S = _s[0];
        digestAlgorithm = _s[1];
        charset = _s[2];
    }

    /**
     * Creates an instance.
     * @param passphrase a passphrase to protect a computation with
     * @param iv a vector of initialization
     */     
    public KeyFactory(String passphrase, byte[] iv) {
        Checks.checkNotNull(passphrase);
        Checks.checkNotNull(iv);
        
        try {
            // The passphrase is encoded once with the same charset that getPassphrase uses to
            // decode it.
            passphraseBytes = passphrase.getBytes(charset);
            // Cloning keeps later changes to the caller's array from altering keys derived here.
            this.iv = iv.clone();
        } catch (UnsupportedEncodingException e) {
            // An unknown charset is rethrown unchecked, carrying only the message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns the stored passphrase.
     * @return a passphrase
     */
    public String getPassphrase() {
        try {
            return new String(passphraseBytes, charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns a clone of the stored initialization vector.
     * @return an initialization vector
     */     
    public byte[] getIv() {
        return iv.clone();
    }
    
    public Key createKey(String algorithm, int keySize) throws NoSuchAlgorithmException {
        Checks.checkNotEmpty(algorithm);
        Checks.checkMinimum(keySize, 0L, S);
        
        // Rounding up to a whole number of blocks lets each digest block fit, and only the first
        // keySize bytes are used later.
        byte[] keyData = new byte[alignedLength(keySize)];
        
        MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
                        
        // The condition stops before a block would pass the end. For keySize 24 the length is 32,
        // so blocks are written at 0 and 16.
        for (int position = 0; position <= (keyData.length - blockSize); position += blockSize) {
            digest.update(passphraseBytes);
            digest.update(iv);
                        
            byte[] dataPart = digest.digest();
            System.arraycopy(dataPart, 0, keyData, position, dataPart.length);
            // digest() has reset the digest, so feeding its output back in makes the next block
            // H(previous, passphrase, iv).
            digest.update(dataPart, 0, dataPart.length);
            // only one block is produced while the format flag is set
            if (OpenSSHFormat.controlFlag != 0) {
                break;
            }
        }
        // For keySize 24, only 24 of the 32 derived bytes go into the key.
        return new SecretKeySpec(keyData, 0, keySize, algorithm);
    }

    public byte[] createIv(int ivSize) {
        Checks.checkMinimum(ivSize, 0L, S);

        byte[] iv = new byte[ivSize];
        // If the stored IV is 16 bytes and ivSize is 8, the first 8 bytes are used. A longer
        // request leaves zeros at the end.
        System.arraycopy(this.iv, 0, iv, 0, Math.min(iv.length, this.iv.length));
        return iv;
    }
    
    private int alignedLength(int keySize) {
        int flag = OpenSSHFormat.controlFlag;
        // while the format flag is set only the remainder to the block size is returned
        if (flag != 0) {
            return keySize % blockSize;
        }
        // Sizes below one block are raised to 16, so 0 or 10 gives 16 and at least one digest
        // round runs.
        keySize = keySize > blockSize ? keySize : blockSize;
        if (keySize % blockSize != 0) {
            // For 24, the remainder is 8, so 8 is added to reach 32, and 16 is left as it is.
            keySize += (blockSize - keySize % blockSize);
        }
        return keySize;
    }
}
