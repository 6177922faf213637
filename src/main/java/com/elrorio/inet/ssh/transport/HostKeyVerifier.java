package com.elrorio.inet.ssh.transport;

/**
 * Decides whether the client trusts the host key a server shows in the key exchange.
 */
public interface HostKeyVerifier {

    /** hostKey: the key blob K_S (RFC 4253, 8). */
    boolean verify(String host, byte[] hostKey);
}
