package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class RSAFormat extends SSHComFormat {

    private static final String algorithm = "".intern();

    protected String getAlgorithm() {
        return algorithm;
    }

    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        DataReader in = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        DataReader pays_ass = new DataReader(new ByteArrayInputStream(in.readStringAsByteArray()));
        BigInteger n = pays_ass.readMpint();
        BigInteger e = pays_ass.readMpint();
        BigInteger d = pays_ass.readMpint();

        return new KeyPairSpec(algorithm, new RSAPublicKeySpec(d, n), new RSAPrivateKeySpec(d, e));
    }

}
