/*
 * Builds the local KEXINIT from static tables whose order is the order of preference, and turns
 * negotiated names into working objects: a KeyExchange, a host key format, a JCA Cipher or Mac
 * keyed from a KeyCreator, or a Compression. The getters search the same tables that createKexInit
 * lists. They throw TransportException on a name they lack, except getCompression, which maps any
 * name other than zlib to null.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.inet.ssh.transport.kex.KeyExchange;
import com.elrorio.inet.ssh.transport.keyformat.DSSKeyFormat;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The algorithms a transport offers in its KEXINIT, in order of preference,
 * and the objects that carry them out (RFC 4253, 6 and 7).
 */
public class AlgorithmFactory {

    /**
     * Order sets preference, and getKeyExchange maps index 0 to GROUP14 and index 1 to GROUP1, so
     * reordering this array changes that mapping too.
     */
    private static final String[] KEY_EXCHANGES = {"diffie-hellman-group14-sha1", "diffie-hellman-group1-sha1"};
    /** SSH name, JCA transformation, key length */
    private static final String[][] CIPHERS = {
        {"aes128-ctr", "AES/CTR/NoPadding", "16"},
        {"aes128-cbc", "AES/CBC/NoPadding", "16"},
        {"3des-cbc", "DESede/CBC/NoPadding", "24"}};
    /** SSH name, JCA algorithm, key length */
    private static final String[][] MACS = {{"hmac-sha1", "HmacSHA1", "20"}, {"hmac-md5", "HmacMD5", "16"}};
    /**
     * getCompression compares against index 1, so zlib must stay second.
     */
    private static final String[] COMPRESSIONS = {"none", "zlib"};

    private final KeyFormat[] keyFormats = {new DSSKeyFormat()};
    private final SecureRandom random = new SecureRandom();

    /** A KEXINIT with a fresh cookie that lists every algorithm of this factory. */
    public SshMsgKexInit createKexInit() {
        // A fresh 16-byte cookie is drawn for every KEXINIT from this factory's SecureRandom.
        byte[] cookie = new byte[16];
        random.nextBytes(cookie);
        String[] formats = new String[keyFormats.length];
        for (int i = 0; i < formats.length; i++)
            formats[i] = keyFormats[i].getAlgorithm();
        String ciphers = join(CIPHERS);
        String macs = join(MACS);
        String compressions = String.join(",", COMPRESSIONS);
        // The ten name-lists are key exchange, host key, the two ciphers, the two MACs and the two
        // compressions (client to server first), then two empty language lists. Both directions
        // offer the same names, and false means no guessed key exchange packet follows.
        return new SshMsgKexInit(cookie, new String[] {String.join(",", KEY_EXCHANGES), String.join(",", formats),
                ciphers, ciphers, macs, macs, compressions, compressions, "", ""}, false);
    }

    /**
     * Joins the first column of a table with commas; for example, CIPHERS gives
     * aes128-ctr,aes128-cbc,3des-cbc.
     */
    private static String join(String[][] table) {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < table.length; i++)
            names.append(i > 0 ? "," : "").append(table[i][0]);
        return names.toString();
    }

    private static String[] find(String[][] table, String name) throws TransportException {
        for (int i = 0; i < table.length; i++)
            if (table[i][0].equals(name))
                return table[i];
        throw new TransportException("unsupported algorithm " + name);
    }

    public KeyExchange getKeyExchange(String name, Transport transport) throws TransportException {
        if (name.equals(KEY_EXCHANGES[0]))
            return new KeyExchange(transport, KeyExchange.GROUP14);
        if (name.equals(KEY_EXCHANGES[1]))
            return new KeyExchange(transport, KeyExchange.GROUP1);
        throw new TransportException("unsupported key exchange " + name);
    }

    public KeyFormat getKeyFormat(String name) throws TransportException {
        for (int i = 0; i < keyFormats.length; i++)
            if (keyFormats[i].getAlgorithm().equals(name))
                return keyFormats[i];
        throw new TransportException("unsupported host key format " + name);
    }

    /** mode: Compression.COMPRESS or UNCOMPRESS; null for "none". */
    public Compression getCompression(String name, int mode) {
        // Null is what the packet reader and writer take as no compression.
        return name.equals(COMPRESSIONS[1]) ? new Compression(mode) : null;
    }

    /** mode: Cipher.ENCRYPT_MODE or DECRYPT_MODE; the IV and key come from the key creator's letters. */
    public Cipher getCipher(String name, int mode, KeyCreator keys, char ivLetter, char keyLetter) throws TransportException {
        String[] entry = find(CIPHERS, name);
        try {
            Cipher cipher = Cipher.getInstance(entry[1]);
            byte[] key = keys.createKey(keyLetter, Integer.parseInt(entry[2]));
            // The key length comes from column 2 (24 bytes for 3des-cbc), and the IV is one cipher
            // block: 16 bytes for AES, 8 for DESede.
            byte[] iv = keys.createKey(ivLetter, cipher.getBlockSize());
            // The JCA key algorithm is the transformation up to its first slash, so
            // AES/CTR/NoPadding gives AES and DESede/CBC/NoPadding gives DESede.
            cipher.init(mode, new SecretKeySpec(key, entry[1].substring(0, entry[1].indexOf('/'))), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new TransportException(e);
        }
    }

    public Mac getMac(String name, KeyCreator keys, char keyLetter) throws TransportException {
        String[] entry = find(MACS, name);
        try {
            Mac mac = Mac.getInstance(entry[1]);
            // The key length comes from column 2: 20 bytes for hmac-sha1, 16 for hmac-md5.
            mac.init(new SecretKeySpec(keys.createKey(keyLetter, Integer.parseInt(entry[2])), entry[1]));
            return mac;
        } catch (GeneralSecurityException e) {
            throw new TransportException(e);
        }
    }
}
