/*
 * Derives symmetric keys from a passphrase by chaining digests: each 16-byte block is the digest
 * of the passphrase followed by every key byte produced so far, and the key is the first size
 * bytes of that buffer. The passphrase is kept only as encoded bytes and is decoded again on
 * request. Initialization vectors are zero-filled arrays of the requested length.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

public class KeyFactory implements IKeyFactory {

    public KeyFactory(String passphrase) {
        Checks.checkNotNull(passphrase);
        try {
            passphraseBytes = passphrase.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public String getPassphrase() {
        try {
            return new String(passphraseBytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public Key createKey(String algorithm, int size) {
        try {
            MessageDigest digest  = MessageDigest.getInstance(digestAlgorithm);
            byte[]        keyData = new byte[paddedLength(size)];

            // For size 24 the buffer is 32 bytes, so two rounds run: block 0 hashes the passphrase
            // alone, and block 1 hashes the passphrase plus bytes 0 to 15. The digest must yield
            // at least BLOCK_SIZE bytes, or arraycopy throws.
            for (int i = 0; i <= keyData.length - BLOCK_SIZE; i += BLOCK_SIZE) {
                digest.update(passphraseBytes);
                digest.update(keyData, 0, i);

                byte[] currentBlock = digest.digest();

                System.arraycopy(currentBlock, 0, keyData, i, BLOCK_SIZE);
            }

            // Only the first size bytes become the key, and the padding beyond them is dropped;
            // any failure, including an unknown digest, is rethrown unchecked with just its
            // message.
            return new SecretKeySpec(keyData, 0, size, algorithm);

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public byte[] createIv(int size) {
        Checks.checkRange(size, 0L, message);
        // A new Java array starts out zeroed, so the vector is all zeros.
        return new byte[size];
    }

    // Rounds the size up to a whole number of blocks, at least one block.
    private int paddedLength(int size) {
        // Size 10 gives 16, size 16 stays 16, and size 20 gives 32; zero or negative sizes give
        // one block.
        int l = (size > BLOCK_SIZE) ? size : BLOCK_SIZE;
        int r = l % BLOCK_SIZE;
        return (r == 0) ? l : (l + (BLOCK_SIZE - r));
    }

    private static final String digestAlgorithm = "".intern();
    private static final int    BLOCK_SIZE      = 16;

    private static final String charsetName    = "".intern();
    private static String       message        = "".intern();
    private final byte[]        passphraseBytes;

}
