/*
 * Turns a private key file into a KeyPair. Files containing the ssh.com begin marker are parsed
 * into a record, whose algorithm name selects the RSA or DSA ssh.com reader. Any other file goes
 * to the OpenSSH DSA reader. Both paths produce a KeyPairSpec, which is then converted.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.inet.ssh.util.keyreader.sshcom.Record;
import com.elrorio.inet.ssh.util.keyreader.sshcom.RSAFormat;
import com.elrorio.inet.ssh.util.keyreader.sshcom.SSHComFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

/**
 * Reads a private key file: ssh.com (DSA "dl-modp", RSA "if-modn" key types)
 * or OpenSSH PEM (DSA).
 */
public class KeyPairAssembler {

    public KeyPair restoreKeyPair(File file, String passphrase) throws IOException, FormatException {
        // ISO-8859-1 maps each byte to exactly one character, so the file's bytes survive
        // unchanged in the string.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        KeyPairSpec spec;
        if (text.indexOf(SSHComFormat.BEGIN) >= 0) {
            Record record = SSHComFormat.readRecord(text);
            SSHComFormat format;
            // Matching is by prefix of the record's algorithm name. Any type that is neither
            // "if-modn" nor "dl-modp" is rejected.
            if (record.getAlgorithm().startsWith("if-modn"))
                format = new RSAFormat();
            else if (record.getAlgorithm().startsWith("dl-modp"))
                format = new com.elrorio.inet.ssh.util.keyreader.sshcom.DSAFormat();
            else
                throw new FormatException("unsupported key type " + record.getAlgorithm());
            spec = format.restoreKeyPair(record, passphrase);
        } else {
            spec = new com.elrorio.inet.ssh.util.keyreader.openssh.DSAFormat().restoreKeyPair(text, passphrase);
        }
        try {
            return spec.toKeyPair();
        } catch (GeneralSecurityException e) {
            // JCA failures are reported as FormatException, keeping only the message, so callers
            // handle a single key error type.
            throw new FormatException(e.getMessage());
        }
    }
}
