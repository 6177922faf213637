/*
 * Accepts any host key from any host, since verify always returns true.
 */
package com.elrorio.inet.ssh.transport;

/**
 * Trusts every host key.
 */
public class NullHostKeyVerifier implements HostKeyVerifier {

    public boolean verify(String host, byte[] hostKey) {
        return true;
    }
}
