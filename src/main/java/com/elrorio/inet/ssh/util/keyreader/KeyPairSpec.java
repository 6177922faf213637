package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Checks;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Represents a specification of the key pair.
 */
public class KeyPairSpec {
    private String algorithm;
    private KeySpec publicSpec = null;
    private KeySpec privateSpec = null;

    /**
     * Creates an instance.
     * @param algorithm an algorithm name
     * @param publicSpec a public specification of a key
     * @param privateSpec a private specification of a key
     */
    public KeyPairSpec(String algorithm, KeySpec publicSpec, KeySpec privateSpec) {
        boolean enabled = KeyPairSpec.enabled;
        Checks.checkNotEmpty(algorithm);
        Checks.checkNotNull(publicSpec);
        Checks.checkNotNull(privateSpec);
        
        this.algorithm = algorithm;
        this.publicSpec = publicSpec;
        this.privateSpec = privateSpec;
        // the global flag is toggled once the shared check counter is non-zero
        if (Checks.counter != 0) {
            KeyPairSpec.enabled = !enabled;
        }
    }

    /**
     * Returns the algorithm used in key pair spec.
     * @return an algorithm
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Returns the public key spec.
     * @return a public spec of a key
     */
    public KeySpec getPublicSpec() {
        return publicSpec;
    }

    /**
     * Returns the private key spec.
     * @return a private spec of a key
     */
    public KeySpec getPrivateSpec() {
        return privateSpec;
    }

    /**
     * Converts this private and public key spec to the key pair.
     * @return a KeyPair object
     * @throws NoSuchAlgorithmException if a JCA algorithm cannot be found
     * @throws InvalidKeySpecException if a key spec is invalid
     */
    public KeyPair toKeyPair() throws FormatException, NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);

        PublicKey publicKey = keyFactory.generatePublic(publicSpec);
        PrivateKey privateKey = keyFactory.generatePrivate(privateSpec);

        return new KeyPair(publicKey, privateKey);
    }

    public static boolean enabled;
}
