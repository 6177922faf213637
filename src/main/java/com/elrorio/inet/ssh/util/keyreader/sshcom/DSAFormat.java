/*
 * Rebuilds a DSA key pair from a record's key pair data, which holds one length-prefixed string
 * whose contents are a run of multiple-precision integers. The parameters p, g, q, y and x are
 * read in that fixed order, and p, q and g are shared by the public and private key specs.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public class DSAFormat extends SSHComFormat {

    private static final String algorithm = "".intern();

    protected String getAlgorithm() {
        return algorithm;
    }

    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        DataReader in = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        DataReader key = new DataReader(new ByteArrayInputStream(in.readStringAsByteArray()));
        // The first integer is read and thrown away; the five that follow must come in exactly
        // this order.
        key.readMpint();
        BigInteger p = key.readMpint();
        BigInteger g = key.readMpint();
        BigInteger q = key.readMpint();
        BigInteger y = key.readMpint();
        BigInteger x = key.readMpint();

        return new KeyPairSpec(algorithm, new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(x, p, q, g));
    }

}
