/*
 * Reads an ssh.com key file. The static readRecord finds the armor and collects the headers,
 * joining lines that end in a backslash. It base64-decodes the body and reads it with a
 * DataReader: a magic int, an int it ignores, the key type, the cipher name, and the key data as
 * bytes. restoreKeyPair then has the Record decrypt itself with the global CipherFactory and a
 * KeyFactory built from the passphrase. The subclass's restoreKeyPair(Record) parses the result.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * An ssh.com private key file: "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----",
 * headers, and base64 of magic, length, key type, cipher name and the
 * (encrypted) key data.
 */
public abstract class SSHComFormat {

    public static final String BEGIN = "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----";
    private static final String END = "---- END SSH2 ENCRYPTED PRIVATE KEY ----";
    private static final int MAGIC = 0x3f6ff9eb;

    protected abstract String getAlgorithm();

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    public static Record readRecord(String text) throws IOException, FormatException {
        int begin = text.indexOf(BEGIN);
        int end = text.indexOf(END);
        if (begin < 0 || end < begin)
            throw new FormatException("no ssh.com key");
        // The text between the markers is trimmed before it is split, so blank lines at either end
        // do not become empty entries.
        String[] lines = text.substring(begin + BEGIN.length(), end).trim().split("\r?\n");
        Map comments = new HashMap();
        StringBuffer data = new StringBuffer();
        String header = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // A held continuation is joined to this line before anything else is checked. For
            // example, "Comment: \"a\\" followed by "b\"" becomes the single header Comment =
            // "\"ab\"".
            if (header != null)
                line = header + line;
            // A line ending in a backslash is held without being stored. If the last line ends in
            // one, that text is dropped.
            header = line.endsWith("\\") ? line.substring(0, line.length() - 1) : null;
            int colon = line.indexOf(':');
            // As with the continuation rule, headers are only taken before the first data line.
            if (header == null && colon > 0 && data.length() == 0)
                comments.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            else if (header == null)
                data.append(line);
        }
        DataReader in;
        try {
            in = new DataReader(new ByteArrayInputStream(Base64.getDecoder().decode(data.toString())));
        } catch (IllegalArgumentException e) {
            throw new FormatException(e.getMessage());
        }
        // Anything but the expected magic stops parsing before the type or cipher strings are
        // read.
        if (in.readInt() != MAGIC)
            throw new FormatException("bad ssh.com key magic");
        // The second int is read only to move past it; its value is not checked.
        in.readInt();
        String keyType = in.readString();
        String cipher = in.readString();
        return new Record(keyType, cipher, comments, in.readStringAsByteArray());
    }

    public KeyPairSpec restoreKeyPair(Record record, String passphrase) throws IOException, FormatException {
        return restoreKeyPair(record.decrypt(CipherFactory.getGlobalInstance(), new KeyFactory(passphrase)));
    }
}
