/*
 * Shared base for SMTP clients. A subclass connects and fills smtpIn and smtpOut; issueCommand
 * then writes a CRLF-terminated line and readResponse gathers the whole reply, turning 4xx and 5xx
 * codes into SmtpException. Listeners registered through the synchronized add and remove methods
 * are told of connection and disconnection through the protected fire methods.
 */
package com.elrorio.inet.smtp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Base of the SMTP clients (RFC 5321): commands and replies on the
 * streams that a subclass connects.
 */
public abstract class Smtp {

    /**
     * Host named in the SmtpException text when the server closes the stream mid-reply.
     */
    protected String hostname = null;
    /**
     * The standard SMTP port unless setPort changes it.
     */
    protected int port = 25;
    protected int timeout = 0;
    protected BufferedReader smtpIn = null;
    protected BufferedOutputStream smtpOut = null;
    protected Socket smtpConn = null;

    /**
     * Holds SmtpListener objects; this object's monitor guards it in add, remove and fire.
     */
    private Vector listeners = new Vector();

    public Smtp() {
    }

    public Smtp(String hostname) {
        this.hostname = hostname;
    }

    public abstract void connect() throws SmtpException;

    public abstract void disconnect() throws SmtpException;

    public void setPort(int port) {
        this.port = port;
    }

    public synchronized void addSmtpListener(SmtpListener listener) {
        listeners.addElement(listener);
    }

    public synchronized void removeSmtpListener(SmtpListener listener) {
        listeners.removeElement(listener);
    }

    /** Writes one command line. */
    protected void writeCommand(OutputStream out, String command) throws IOException {
        // ISO-8859-1 maps each char below 256 to one byte; the flush sends the command at once,
        // since the reply is read right after.
        out.write((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * Reads one reply, all the lines of a multi-line one ("250-...",
     * "250 ..."), and returns it; throws SmtpException for a 4xx or 5xx
     * reply.
     */
    protected String readResponse() throws SmtpException, IOException {
        StringBuffer reply = new StringBuffer();
        String line;
        // Loops while the fourth character is '-', the continuation mark: for "250-SIZE" then "250
        // OK" it reads two lines and stops on the second.
        do {
            line = smtpIn.readLine();
            // A null line means the server closed the stream before the reply ended.
            if (line == null)
                throw new SmtpException("Connection closed by " + hostname);
            reply.append(line).append('\n');
        } while (line.length() > 3 && line.charAt(3) == '-');
        // Only the last line's code is checked; a first digit of 4 or 5 is a transient or
        // permanent failure.
        if (line.startsWith("4") || line.startsWith("5"))
            throw new SmtpException(reply.toString().trim());
        return reply.toString();
    }

    protected String issueCommand(String command) throws SmtpException, IOException {
        writeCommand(smtpOut, command);
        return readResponse();
    }

    protected void fireSmtpConnected(String hostname) {
        fire(hostname, true);
    }

    protected void fireSmtpDisconnected(String hostname) {
        fire(hostname, false);
    }

    private void fire(String hostname, boolean connected) {
        Vector v;
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so a callback that adds
            // or removes listeners does not change the list being walked.
            v = (Vector) listeners.clone();
        }
        for (int i = 0; i < v.size(); i++) {
            if (connected)
                ((SmtpListener) v.elementAt(i)).connected(hostname);
            else
                ((SmtpListener) v.elementAt(i)).disconnected(hostname);
        }
    }
}
