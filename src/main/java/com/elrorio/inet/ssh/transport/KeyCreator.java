package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.types.SshMpint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the IVs and keys of a key exchange from the shared secret K, the
 * exchange hash H and the session id (RFC 4253, 7.2): HASH(K || H || letter
 * || session_id), extended by HASH(K || H || K1 || ...) as far as needed.
 */
public class KeyCreator {

    private final byte[] secret;
    private final byte[] exchangeHash;
    private final byte[] sessionId;
    private final String hashAlgorithm;

    public KeyCreator(BigInteger k, byte[] exchangeHash, byte[] sessionId, String hashAlgorithm) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SshMpint.writeBigIntegerTo(k, out);
        this.secret = out.toByteArray();
        this.exchangeHash = exchangeHash;
        this.sessionId = sessionId;
        this.hashAlgorithm = hashAlgorithm;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    /** The key for letter 'A' (client to server IV) ... 'F' (server to client MAC key). */
    public byte[] createKey(char letter, int length) throws TransportException {
        try {
            MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
            digest.update(secret);
            digest.update(exchangeHash);
            digest.update((byte) letter);
            digest.update(sessionId);
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            key.write(digest.digest());
            while (key.size() < length) {
                digest.update(secret);
                digest.update(exchangeHash);
                digest.update(key.toByteArray());
                key.write(digest.digest());
            }
            byte[] result = new byte[length];
            System.arraycopy(key.toByteArray(), 0, result, 0, length);
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new TransportException(e);
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }
}
