/*
 * Holds one login identity: a name that cannot be set to null, plus an optional password and an
 * optional key pair. Every constructor except the copy one chains to the three-argument form, so
 * all values pass through the setters. The file-based forms first turn a key file and passphrase
 * into a KeyPair through a shared assembler, and they pass on its IOException or FormatException.
 */
package com.elrorio.inet.util;

import com.elrorio.inet.ssh.util.KeyPairAssembler;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.util.Checks;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.KeyPair;

public class User implements Serializable {

    /**
     * This field is static, so one assembler serves all instances and is not written when a User
     * is serialized.
     */
    private static final KeyPairAssembler keyPairAssembler = new KeyPairAssembler();

    private String name;
    private String password;
    private KeyPair keyPair;

    public User(String name, String password, KeyPair keyPair) {
        setName(name);
        setPassword(password);
        setKeyPair(keyPair);
    }

    public User(String name, String password) {
        this(name, password, null);
    }

    public User(String name, KeyPair keyPair) {
        this(name, null, keyPair);
    }

    public User(String name, File keyFile, String keyPassphrase) throws IOException, FormatException {
        this(name, null, keyFile, keyPassphrase);
    }

    public User(String name, String password, File keyFile, String keyPassphrase) throws IOException, FormatException {
        this(name, password, keyPairAssembler.restoreKeyPair(keyFile, keyPassphrase));
    }

    /**
     * Only the three references are copied, so both users share the same KeyPair object.
     */
    public User(User src) {
        setName(src.name);
        setPassword(src.password);
        setKeyPair(src.keyPair);
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    /**
     * Checks.checkNotNull rejects a null name here, while the password and key pair setters have
     * no such check.
     */
    public void setName(String name) {
        Checks.checkNotNull(name);
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public void setKeyPair(File keyFile, String keyPassphrase) throws IOException, FormatException {
        setKeyPair(keyPairAssembler.restoreKeyPair(keyFile, keyPassphrase));
    }
}
