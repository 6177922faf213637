/*
 * Accepts a host key when its MD5 fingerprint equals the fingerprint that SshHostKeys records for
 * the host name.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.transport.HostKeyVerifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Trusts a host key whose MD5 fingerprint (RFC 4716, 4: hex pairs with
 * colons) is the one known for the host.
 */
public class HostKeyFingerprintVerifier implements HostKeyVerifier {

    private final SshHostKeys keys;

    public HostKeyFingerprintVerifier(SshHostKeys keys) {
        this.keys = keys;
    }

    public SshHostKeys getKeys() {
        return keys;
    }

    public boolean verify(String host, byte[] hostKey) {
        // The comparison ignores case. A host with no entry gives the text "null", which never
        // equals a fingerprint, so the key is rejected.
        return fingerprint(hostKey).equalsIgnoreCase(String.valueOf(keys.getFingerprint(host)));
    }

    public static String fingerprint(byte[] hostKey) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(hostKey);
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
                text.append(i > 0 ? ":" : "").append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception becomes unchecked, so verify declares nothing.
            throw new RuntimeException(e.getMessage());
        }
    }
}
