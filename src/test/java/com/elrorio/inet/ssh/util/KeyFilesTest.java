package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.inet.util.User;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Key files through User(name, File, passphrase) and KeyPairAssembler. Each
 * stops at a hidden name; the assertions say how far the reading got.
 */
@Timeout(60)
class KeyFilesTest {

    @TempDir
    Path dir;

    private File sshKeygen(String name, String passphrase) throws Exception {
        File file = dir.resolve(name).toFile();
        Process process = new ProcessBuilder("ssh-keygen", "-q", "-t", "dsa", "-m", "PEM", "-N", passphrase, "-f", file.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, process.waitFor());
        return file;
    }

    private static void writeString(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    /** An unencrypted ssh.com RSA key: e, d, n, u, p, q as ssh.com mpints (bit count, magnitude). */
    private File sshComRsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        BigInteger[] values = {key.getPublicExponent(), key.getPrivateExponent(), key.getModulus(),
            key.getCrtCoefficient(), key.getPrimeP(), key.getPrimeQ()};
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        for (BigInteger value : values) {
            out.writeInt(value.bitLength());
            byte[] bytes = value.toByteArray();
            out.write(bytes, bytes[0] == 0 ? 1 : 0, bytes[0] == 0 ? bytes.length - 1 : bytes.length);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeString(new DataOutputStream(data), blob.toByteArray());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        out = new DataOutputStream(body);
        writeString(out, "if-modn{sign{rsa-pkcs1-sha1},encrypt{rsa-pkcs1v2-oaep}}".getBytes(StandardCharsets.US_ASCII));
        writeString(out, "none".getBytes(StandardCharsets.US_ASCII));
        writeString(out, data.toByteArray());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        out = new DataOutputStream(file);
        out.writeInt(0x3f6ff9eb);
        out.writeInt(body.size() + 8);
        out.write(body.toByteArray());
        String text = "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----\nComment: \"rsa-key, made by \\\nthe test\"\n"
                + Base64.getMimeEncoder(70, "\n".getBytes()).encodeToString(file.toByteArray())
                + "\n---- END SSH2 ENCRYPTED PRIVATE KEY ----\n";
        Path path = dir.resolve("sshcom_rsa");
        Files.write(path, text.getBytes(StandardCharsets.US_ASCII));
        return path.toFile();
    }

    @Test
    void keyFilesThroughUser() throws Exception {
        // OpenSSH PEM DSA: all six DER integers are read; KeyPairSpec rejects openssh.DSAFormat's empty algorithm name
        IllegalArgumentException noAlgorithm = assertThrows(IllegalArgumentException.class,
                () -> new User("u", sshKeygen("plain", ""), ""));
        assertEquals(KeyPairSpec.class.getName(), noAlgorithm.getStackTrace()[2].getClassName());
        // encrypted (DEK-Info: AES-128-CBC): the openssh.KeyFactory's charset is hidden
        // (AES-128-CBC keys salt with 8 of the IV's 16 bytes, which the KeyFactory does not do: no cipher for them)
        assertFalse(CipherFactory.getGlobalInstance().contains("AES-128-CBC"));
        RuntimeException noCharset = assertThrows(RuntimeException.class, () -> new User("u", sshKeygen("encrypted", "secret"), "secret"));
        assertEquals("com.elrorio.inet.ssh.util.keyreader.openssh.KeyFactory", noCharset.getStackTrace()[0].getClassName());
        // ssh.com: armour, headers and magic are read; sshcom.DataReader.readString's charset is hidden
        assertThrows(UnsupportedEncodingException.class, () -> new User("u", sshComRsa(), ""));
    }
}
