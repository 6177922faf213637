/*
 * Holds the shared protocol machinery of the IMAP clients, whose subclasses open input and output
 * in connect. Each command goes out through send, which writes one line tagged "aN" from a counter
 * that only grows. readReply then skips untagged lines until it reaches the line with that tag,
 * and accepts only OK. loginPASS and loginCRAMMD5 are built on this pair. Listener events are
 * delivered from a copy of the listener list taken under the object's lock.
 */
package com.elrorio.inet.imap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the IMAP clients (RFC 3501): tagged commands on the streams
 * that a subclass connects, and the log in with LOGIN or, when the
 * authentication mode is 1, with AUTHENTICATE CRAM-MD5 (RFC 2195).
 */
public abstract class Imap {

    protected String hostname = null;
    protected int port = 143;
    protected int timeout = 0;
    /**
     * Both stay null until a subclass's connect sets them, and every command path writes to and
     * reads from them directly, so connect must come first.
     */
    protected BufferedInputStream input = null;
    protected BufferedOutputStream output = null;
    protected int authMode = 0;
    protected String currentMailbox = null;

    private String username = null;
    private String password = null;
    /**
     * Incremented before use, so the first tag is "a1"; it is never reset, so tags stay distinct
     * for the life of the object.
     */
    private int tagCount = 0;
    private boolean debug = false;
    private Vector listeners = new Vector();

    public Imap() {
    }

    public Imap(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public abstract void connect() throws ImapException;

    public abstract void disconnect() throws ImapException;

    public void setPort(int port) {
        this.port = port;
    }

    /** 0: LOGIN, 1: AUTHENTICATE CRAM-MD5. */
    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public synchronized void addImapListener(ImapListener listener) {
        listeners.addElement(listener);
    }

    public synchronized void removeImapListener(ImapListener listener) {
        listeners.removeElement(listener);
    }

    protected void debug(String line) {
        if (debug)
            System.out.println(line);
    }

    /** Reads one line without its line break; null at the end of the stream. */
    protected String readLine(InputStream in) throws IOException {
        // Reads a byte at a time so that nothing past the line break is taken from the stream. The
        // bytes are decoded as a whole, so a multibyte UTF-8 character is never split.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
            line.write(b);
        // A last line without "\n" is still returned; null comes only when the stream ends before
        // any byte, so "a1 OK\r\n" yields "a1 OK".
        if (b == -1 && line.size() == 0)
            return null;
        String s = line.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Sends a tagged command and reads up to its tagged reply; throws
     * ImapException when the reply is NO or BAD.
     */
    protected void issueCommand(String command) throws ImapException, IOException {
        readReply(send(command));
    }

    protected void loginPASS() throws ImapException, IOException {
        issueCommand("LOGIN " + quote(username) + " " + quote(password));
    }

    protected void loginCRAMMD5() throws ImapException, IOException {
        // The server's continuation line is expected as "+ challenge-in-Base64"; any other first
        // line, or end of stream, fails before anything more is sent.
        String tag = send("AUTHENTICATE CRAM-MD5");
        String line = readLine(input);
        debug(line);
        if (line == null || !line.startsWith("+"))
            throw new ImapException(line);
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            // substring(1).trim() drops the "+" and the space. Base64 that does not decode raises
            // IllegalArgumentException, which is caught below together with the MAC errors.
            byte[] digest = mac.doFinal(Base64.getDecoder().decode(line.substring(1).trim()));
            StringBuffer answer = new StringBuffer(username).append(' ');
            for (int i = 0; i < digest.length; i++)
                answer.append(Character.forDigit((digest[i] >> 4) & 15, 16)).append(Character.forDigit(digest[i] & 15, 16));
            // "user hexdigest" goes back as an untagged continuation line, and the tagged reply to
            // AUTHENTICATE is read only after it.
            write(Base64.getEncoder().encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ImapException(e.getMessage(), e);
        }
        readReply(tag);
    }

    protected void fireImapConnected(String hostname) {
        fire(hostname, true);
    }

    protected void fireImapDisconnected(String hostname) {
        fire(hostname, false);
    }

    private void fire(String hostname, boolean connected) {
        Vector v;
        synchronized (this) {
            // Copying under the lock lets a listener add or remove listeners during its callback,
            // and no callback runs while the lock is held.
            v = (Vector) listeners.clone();
        }
        for (int i = 0; i < v.size(); i++) {
            if (connected)
                ((ImapListener) v.elementAt(i)).connected(hostname);
            else
                ((ImapListener) v.elementAt(i)).disconnected(hostname);
        }
    }

    private String send(String command) throws IOException {
        String tag = "a" + (++tagCount);
        write(tag + " " + command);
        return tag;
    }

    private void write(String line) throws IOException {
        // The flush ensures the server has the whole CRLF-terminated line before the caller blocks
        // in readReply.
        output.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    private void readReply(String tag) throws ImapException, IOException {
        while (true) {
            String line = readLine(input);
            if (line == null)
                throw new ImapException("Connection closed by " + hostname);
            debug(line);
            // Matching the tag plus a space keeps tag "a1" from matching a reply tagged "a10".
            if (line.startsWith(tag + " ")) {
                // The status word is compared case-insensitively; for "a3 NO bad login" the whole
                // line becomes the exception message.
                if (!line.substring(tag.length() + 1).toUpperCase().startsWith("OK"))
                    throw new ImapException(line);
                return;
            }
        }
    }

    private static String quote(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: ab"c becomes "ab\"c".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
