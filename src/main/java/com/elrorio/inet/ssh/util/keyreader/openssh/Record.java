/*
 * Parses PEM armor into header name/value pairs and the base64-decoded body. Both the constructor
 * and getKeyPairData copy the map or array, so a caller changing its own copy does not change a
 * Record.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.FormatException;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A PEM key: the headers (Proc-Type, DEK-Info) and the DER data between
 * "-----BEGIN ... PRIVATE KEY-----" and "-----END ...".
 */
public class Record {

    private final Map headers;
    private final byte[] keyPairData;

    public Record(Map headers, byte[] keyPairData) {
        this.headers = new HashMap(headers);
        this.keyPairData = keyPairData.clone();
    }

    public static Record readFrom(String text) throws FormatException {
        int begin = text.indexOf("-----BEGIN ");
        int end = text.indexOf("-----END ");
        // Only the first BEGIN and the first END marker are used, and END must not come before
        // BEGIN.
        if (begin < 0 || end < begin)
            throw new FormatException("no PEM key");
        // Parsing starts on the line after the BEGIN marker, so the marker's own text is never
        // read as a header.
        String[] lines = text.substring(text.indexOf('\n', begin) + 1, end).split("\r?\n");
        Map headers = new HashMap();
        StringBuffer data = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // A line counts as a header only while no data has been collected; after that a line
            // containing a colon goes into the data and makes the base64 decode fail.
            if (colon > 0 && data.length() == 0)
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            else
                data.append(lines[i].trim());
        }
        try {
            return new Record(headers, Base64.getDecoder().decode(data.toString()));
        } catch (IllegalArgumentException e) {
            // The basic decoder rejects any character outside the base64 alphabet, and the error
            // becomes a FormatException.
            throw new FormatException(e.getMessage());
        }
    }

    public String getHeader(String name) {
        return (String) headers.get(name);
    }

    public byte[] getKeyPairData() {
        return keyPairData.clone();
    }
}
