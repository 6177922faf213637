package com.elrorio.inet.ssh.transport.keyformat;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A public key algorithm of the transport: the key and signature blobs
 * (RFC 4253, 6.6) and the signing itself.
 */
public abstract class KeyFormat {

    public static int flag;

    private final String algorithm;

    protected KeyFormat(String algorithm) {
        this.algorithm = algorithm;
    }

    /** The algorithm name as the KEXINIT lists it. */
    public String getAlgorithm() {
        return algorithm;
    }

    public abstract PublicKey getKeyFrom(byte[] blob) throws KeyFormatException;

    public abstract byte[] format(PublicKey key) throws KeyFormatException;

    /** The signature that the signature blob holds, in the form the JCA verifies. */
    public abstract byte[] getSignatureFrom(byte[] blob) throws KeyFormatException;

    /** The signature blob of data. */
    public abstract byte[] sign(byte[] data, PrivateKey key) throws KeyFormatException;

    public abstract void verifySignature(byte[] signature, byte[] data, PublicKey key) throws KeyFormatException;

    public abstract KeyPair generateKeyPair() throws KeyFormatException;
}
