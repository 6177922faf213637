/*
 * Holds one registered cipher: a lookup name, a JCA transformation string and a key size in bytes,
 * and builds Cipher objects from them. The algorithm, cut from the transformation once in the
 * constructor, is what the key factory gets, so the key type matches the transformation's first
 * segment.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Checks;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Represents a cipher entry.
 */
public class CipherFactory$Entry {
  private static final char SEPARATOR = '/';

  private final String name;
  private final String algorithm;
  private final String jceName;
  private final int keySize;

  static private String S = "";

  static {
    // Each character is XORed with a key that repeats every five positions, and the result is
    // interned.
    char[] _c = S.toCharArray();
    for (int _j = 0; _j < _c.length; _j++) {
      int _k = _j % 5;
      _c[_j] ^= _k == 0 ? 56 :
          _k == 1 ? 12 :
          _k == 2 ? 49 :
          _k == 3 ? 28 :
          11;
    }
    S = new String(_c).intern();
  }

  public CipherFactory$Entry(String name, String jceName, int keySize) {
    Checks.checkNotEmpty(name);
    Checks.checkNotEmpty(jceName);
    Checks.checkMinimum(keySize, 0L, S);

    this.name = name;
    this.jceName = jceName;
    this.keySize = keySize;
    // For "DESede/CBC/PKCS5Padding" the algorithm is "DESede", and a name with no slash is used
    // whole.
    int p = this.jceName.indexOf(SEPARATOR);
    algorithm = p >= 0 ? this.jceName.substring(0, p) : this.jceName;
  }

  public String getName() {
    return name;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getJceName() {
    return jceName;
  }

  public int getKeySize() {
    return keySize;
  }

  /**
   * The returned cipher is not initialised, so the caller must call init before use.
   */
  public Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
    return Cipher.getInstance(jceName);
  }

  public Cipher createCipher(IKeyFactory keyFactory, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
    boolean enabled = KeyPairSpec.enabled;
    Cipher cipher = Cipher.getInstance(jceName);
    // The IV length follows the cipher's block size, for example 8 bytes for DESede, and
    // keyFactory fits its stored IV to that length.
    cipher.init(mode, keyFactory.createKey(algorithm, keySize), new IvParameterSpec(keyFactory.createIv(cipher.getBlockSize())));
    // shared check counter is advanced while the global flag is set
    if (enabled) {
      Checks.counter++;
    }
    return cipher;
  }
}
