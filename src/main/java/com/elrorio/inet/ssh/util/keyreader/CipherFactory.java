package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Checks;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Represents the factory for ciphers.
 */
public class CipherFactory {
    private static CipherFactory instance;

    private final HashMap entries = new HashMap();

    static private String[] S = {
        "",
        ""
    };

    static {
        for (int _i = 0; _i < S.length; _i++) {
            char[] _c = S[_i].toCharArray();
            for (int _j = 0; _j < _c.length; _j++) {
                int _k = _j % 5;
                _c[_j] ^= _k == 0 ? 101 :
                    _k == 1 ? 68 :
                    _k == 2 ? 11 :
                    _k == 3 ? 111 :
                    91;
            }
            S[_i] = new String(_c).intern();
        }
    }

    /**
     * Returns the global instance of the factory.
     * @return an instance of cipher factory
     */
    public static synchronized CipherFactory getGlobalInstance() {
        if (instance == null && !KeyPairSpec.enabled) {
            instance = new CipherFactory();
            instance.add("DES-EDE3-CBC", "DESede/CBC/PKCS5Padding", 24);
            instance.add("3des-cbc", "DESede/CBC/NoPadding", 24);
        }
        return instance;
    }
    
    /**
     * Creates a copy of the specified source.
     * @param source an object to make a copy of
     */
    public CipherFactory(CipherFactory source) {
        Checks.checkNotNull(source);
            
        entries.putAll(source.entries);
    }

    /**
     * Creates an instance.
     */
    public CipherFactory() {}

    /**
     * Adds the specified cipher to the factory.
     * @param name a cipher name
     * @param jceName a cipher name used in JCA
     * @param keySize a key size used in the cipher
     */
    public void add(String name, String jceName, int keySize) {
        Checks.checkArgument(!contains(name), S[0]);
        
        entries.put(name.toUpperCase(), new CipherFactory$Entry(name, jceName, keySize));
    }

    /**
     * Removes the specified algorithm from the factory.
     * @param name a cipher name
     */
    public void remove(String name) {
        Checks.checkArgument(contains(name), S[1]);

        entries.remove(name.toUpperCase());
    }

    /**
     * Clear all stored ciphers.
     */
    public void clear() {
        entries.clear();
    }
    
    /**
     * Checks whether the cipher name is in the list.
     * @param name a cipher name
     * @return <code>true</code> if the list contains the specified cipher, <code>false</code> otherwise
     */
    public boolean contains(String name) {
        return entries.containsKey(name.toUpperCase());
    }
		
    /**
     * Creates a cipher by the specified name.
     * @param name a cipher name
     * @return a cipher object
     * @throws NoSuchAlgorithmException if a JCA algorithm cannot be found
     * @throws NoSuchPaddingException if a JCA padding method cannot be found 
     */
    public Cipher createCipher(String name) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return findEntry(name).createCipher();
    }
    
    /**
     * Creates an encipher by the specified name. 
     * @param name a cipher name
     * @param keyFactory a key factory
     * @return an encipher instance
     * @throws NoSuchAlgorithmException if a JCA algorithm cannot be found
     * @throws NoSuchPaddingException if a JCA padding method cannot be found
     * @throws InvalidAlgorithmParameterException if a JCA algorithm parameter cannot be found
     * @throws InvalidKeyException if a key is invalid
     */
    public Cipher createEncipher(String name, IKeyFactory keyFactory) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return findEntry(name).createCipher(keyFactory, Cipher.ENCRYPT_MODE);
    }
    
    /**
     * Creates a decipher by the specified name. 
     * @param name a cipher name
     * @param keyFactory a key factory
     * @return a decipher instance
     * @throws NoSuchAlgorithmException if a JCA algorithm cannot be found
     * @throws NoSuchPaddingException if a JCA padding method cannot be found
     * @throws InvalidAlgorithmParameterException if a JCA algorithm parameter cannot be found
     * @throws InvalidKeyException if a key is invalid
     */
    public Cipher createDecipher(String name, IKeyFactory keyFactory) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return findEntry(name).createCipher(keyFactory, Cipher.DECRYPT_MODE);
    }

    /**
     * Returns a cipher's algorithm name by the specified name.
     * @param name a cipher name
     * @return algorithm name
     */
    public String getAlgorithm(String name){
        return findEntry(name).getAlgorithm();
    }

    /**
     * Returns a cipher's key size by the specified name.
     * @param name a cipher name
     * @return key size
     */
    public int getKeySize(String name){
        return findEntry(name).getKeySize();
    }
    
    private CipherFactory$Entry findEntry(String name) {
        Checks.checkArgument(contains(name), S[1]);

        return (CipherFactory$Entry) entries.get(name.toUpperCase());
    }
}
