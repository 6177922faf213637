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
        DataReader pays_ass = new DataReader(new ByteArrayInputStream(in.readStringAsByteArray()));
        pays_ass.readMpint();
        BigInteger p = pays_ass.readMpint();
        BigInteger q = pays_ass.readMpint();
        BigInteger g = pays_ass.readMpint();
        BigInteger y = pays_ass.readMpint();
        BigInteger x = pays_ass.readMpint();

        return new KeyPairSpec(algorithm, new DSAPublicKeySpec(y, p, g, q), new DSAPrivateKeySpec(x, p, g, q));
    }

}
