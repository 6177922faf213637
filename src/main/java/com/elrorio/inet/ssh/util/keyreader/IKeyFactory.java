package com.elrorio.inet.ssh.util.keyreader;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the key and IV that decrypt a key file, from its passphrase.
 */
public interface IKeyFactory {

    Key createKey(String algorithm, int size) throws NoSuchAlgorithmException;

    byte[] createIv(int size);
}
