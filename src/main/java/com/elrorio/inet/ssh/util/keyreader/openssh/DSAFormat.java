package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/*
DSA key structure
======================================================
byte     sequence tag
length   sequence length
integer  leading value (skipped)
integer  p
integer  q
integer  g
integer  pub_key
integer  priv_key
Every integer is preceded by a tag byte.
*/

public class DSAFormat extends OpenSSHFormat {
    private static final String algorithmName;

    static {
        char[] _c = "".toCharArray();
        for (int _j = 0; _j < _c.length; _j++) {
            int _k = _j % 5;
            _c[_j] ^= _k == 0 ? 44 :
                _k == 1 ? 106 :
                _k == 2 ? 17 :
                _k == 3 ? 93 :
                14;
        }
        algorithmName = new String(_c).intern();
    }

    protected String getAlgorithm() {
        return algorithmName;
    }

    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        int flag = OpenSSHFormat.controlFlag;
        DataReader reader = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));

        // sequence header
        reader.readByte();
        reader.readLength();

        // leading integer is not used
        reader.readByte();
        reader.readBigInteger();
                
        // first part of the key is the p
        reader.readByte();
        BigInteger p = reader.readBigInteger();
        
        // second part of the key is the q
        reader.readByte();
        BigInteger q = reader.readBigInteger();

        // third part of the key is the g
        reader.readByte();
        BigInteger g = reader.readBigInteger();

        // fourth part of the key is the y
        reader.readByte();
        BigInteger y = reader.readBigInteger();

        // fifth part of the key is the x
        reader.readByte();
        BigInteger x = reader.readBigInteger();
                
        KeyPairSpec spec = new KeyPairSpec(algorithmName, new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(x, p, q, g));
        // shared check counter is advanced while the format flag is set
        if (flag != 0) {
            Checks.counter++;
        }
        return spec;
    }
}
