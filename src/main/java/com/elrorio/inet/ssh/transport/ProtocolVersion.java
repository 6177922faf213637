/*
 * Holds and exchanges the SSH identification line. readFrom keeps any lines sent before the SSH-
 * line as the banner and splits that line into its parts. writeTo sends the banner followed by the
 * line, and toString rebuilds the line without its line ending. Null parts become empty strings,
 * so the getters and toString never see null.
 */
package com.elrorio.inet.ssh.transport;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The identification string "SSH-protoversion-softwareversion SP comments",
 * with the lines a server may send before it (RFC 4253, 4.2).
 */
public class ProtocolVersion {

    /**
     * readLine accepts up to 256 bytes before the LF and throws when a 257th arrives, because the
     * size check runs before each byte is stored.
     */
    private static final int MAX_LINE = 255;

    private final String banner;
    private final String protocolVersion;
    private final String softVersion;
    private final String comments;

    public ProtocolVersion(String banner, String protocolVersion, String softVersion, String comments) {
        this.banner = banner == null ? "" : banner;
        this.protocolVersion = protocolVersion == null ? "" : protocolVersion;
        this.softVersion = softVersion == null ? "" : softVersion;
        this.comments = comments == null ? "" : comments;
    }

    /** Reads lines up to the one that starts with "SSH-"; the lines before it are the banner. */
    public static ProtocolVersion readFrom(InputStream in) throws IOException {
        StringBuffer banner = new StringBuffer();
        // Gives up after 1000 lines without an SSH- line.
        for (int lines = 0; lines < 1000; lines++) {
            String line = readLine(in);
            if (!line.startsWith("SSH-")) {
                banner.append(line).append("\r\n");
                continue;
            }
            // The protocol version ends at the first dash after SSH-: "SSH-2.0-demo_1 extra text"
            // gives 2.0, software version demo_1 and comments "extra text".
            int dash = line.indexOf('-', 4);
            if (dash < 0)
                throw new TransportException("bad identification string: " + line);
            int space = line.indexOf(' ', dash);
            String soft = space < 0 ? line.substring(dash + 1) : line.substring(dash + 1, space);
            String comments = space < 0 ? "" : line.substring(space + 1);
            return new ProtocolVersion(banner.toString(), line.substring(4, dash), soft, comments);
        }
        throw new TransportException("no identification string");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0)
                throw new EOFException();
            if (line.size() > MAX_LINE)
                throw new TransportException("identification line too long");
            line.write(b);
        }
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        // Lines may end in CR LF or in LF alone; the CR is dropped either way.
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    public void writeTo(OutputStream out) throws IOException {
        // Adds a closing CR LF when the banner lacks a final LF, so the identification line always
        // starts on a line of its own.
        String text = banner.length() == 0 || banner.endsWith("\n") ? banner : banner + "\r\n";
        out.write((text + this + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    /** The identification string without CR LF, as the exchange hash takes it. */
    public String toString() {
        return "SSH-" + protocolVersion + "-" + softVersion + (comments.length() > 0 ? " " + comments : "");
    }
}
