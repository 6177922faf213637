/*
 * Runs an SMTP client over TLS in one of two modes, chosen by connectionType. IMPLICIT_SSL opens
 * an IpClientSsl, so the session is encrypted from the start. STARTTLS opens a plain IpClient,
 * greets, sends an upgrade command, wraps the live socket in a SecureSocket, rebuilds the streams
 * and greets again. Certificates, passwords and an optional SSLContext are stored by setters and
 * read only when connect builds the secure layer, so they must be set first. Both modes share the
 * stream setup, the greeting with fallback and the cleanup on failure. disconnect sends a closing
 * command, closes ipClient and clears the streams.
 */
package com.elrorio.inet.smtpssl;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.ipclientssl.SecureSocket;
import com.elrorio.inet.smtp.Smtp;
import com.elrorio.inet.smtp.SmtpException;
import com.elrorio.util.Checks;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

public class SmtpSsl extends Smtp {

    /**
     * Holds an IpClientSsl in implicit mode or a plain IpClient otherwise; replaced on each
     * connect.
     */
    private IpClient ipClient = null;
    /**
     * The server certificate settings are applied only when both the certificate and its password
     * are non-null; the key password may stay null.
     */
    private String serverCertificate = null;
    private String serverCertificatePassword = null;
    private String serverKeyPassword = null;
    /**
     * The client certificate follows the same rule: it is applied only when both the certificate
     * and its password are non-null.
     */
    private String clientCertificate = null;
    private String clientCertificatePassword = null;
    private String clientKeyPassword = null;

    public static final int IMPLICIT_SSL = 0;

    /**
     * connect compares against IMPLICIT_SSL by name but tests the upgrade path against the literal
     * 1, which is this value.
     */
    public static final int STARTTLS = 1;
    /**
     * Null unless setSSLContext is called; it is passed as-is to IpClientSsl and SecureSocket.
     */
    private SSLContext sslContext = null;

    private int connectionType = IMPLICIT_SSL;

    public static final int DEFAULT_PORT = 465;

    public static boolean sslFlag;

    private static String[] strings;

    /**
     * Uses port 465, the usual port for SMTP over implicit TLS.
     */
    public SmtpSsl(String hostname) {
        this(hostname, DEFAULT_PORT);
    }

    public SmtpSsl(String hostname, int port) {
        super(hostname);
        boolean flag = sslFlag;
        this.setPort(port);
        if (flag) {
            Checks.counter = Checks.counter + 1;
        }

    }

    /**
     * Has effect only if called before connect, which reads the field when it builds the client or
     * secure socket.
     */
    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void connect() throws SmtpException {
        boolean flag = sslFlag;

        try {
            // In implicit mode the client connects inside the block and breaks out, skipping the
            // shared connect at the end. Otherwise a plain IpClient is created and falls through
            // to that connect, so each path connects exactly once.
            connected:
            {
                if (!flag) {
                    if (this.connectionType == IMPLICIT_SSL) {
                        this.ipClient = new IpClientSsl(this.hostname, this.port, this.timeout, this.sslContext);
                        // Certificates are set before connecting, so they are in place when the
                        // secure connection is opened.
                        if (this.serverCertificate != null && this.serverCertificatePassword != null) {
                            ((IpClientSsl) this.ipClient).setServerCertificates(this.serverCertificate, this.serverCertificatePassword, this.serverKeyPassword);
                        }

                        if (this.clientCertificate != null && this.clientCertificatePassword != null) {
                            ((IpClientSsl) this.ipClient).setClientCertificates(this.clientCertificate, this.clientCertificatePassword, this.clientKeyPassword);
                        }

                        this.ipClient.connect();
                        break connected;
                    }

                    this.ipClient = new IpClient(this.hostname, this.port, this.timeout);
                }

                this.ipClient.connect();
            }

            // The reader decodes using the charset named by strings[2]; the writer passes raw
            // bytes.
            this.smtpIn = new BufferedReader(new InputStreamReader(this.ipClient.getInputStream(), strings[2]));
            this.smtpOut = new BufferedOutputStream(this.ipClient.getOutputStream());
            this.fireSmtpConnected(this.hostname);
            // Reads the server's opening reply before any command is sent.
            this.readResponse();
            String hostAddress = InetAddress.getLocalHost().getHostAddress();

            // If the first greeting form fails, the second form is sent on the same connection.
            try {
                this.writeCommand(this.smtpOut, strings[0] + hostAddress);
                this.readResponse();
            } catch (Exception e) {
                this.writeCommand(this.smtpOut, strings[3] + hostAddress);
                this.readResponse();
            }

            if (flag || this.connectionType == 1) {
                // Asks the server to start TLS before the existing socket is wrapped.
                this.issueCommand(strings[1]);
                // Wraps the already-connected socket, so TLS runs over the same TCP connection
                // rather than a new one.
                SecureSocket secureSocket = new SecureSocket(this.ipClient.getSocket(), this.sslContext);
                if (!flag) {
                    if (this.serverCertificate != null && this.serverCertificatePassword != null) {
                        secureSocket.setServerCertificates(this.serverCertificate, this.serverCertificatePassword, this.serverKeyPassword);
                    }

                    if (this.clientCertificate != null && this.clientCertificatePassword != null) {
                        secureSocket.setClientCertificates(this.clientCertificate, this.clientCertificatePassword, this.clientKeyPassword);
                    }

                    // Switch the connection over to the secured socket and greet again
                    this.ipClient.setSocket(secureSocket.getSocket());
                    // New reader and writer are needed because the previous ones were built on the
                    // plaintext socket's streams.
                    this.smtpIn = new BufferedReader(new InputStreamReader(this.ipClient.getInputStream(), strings[2]));
                    this.smtpOut = new BufferedOutputStream(this.ipClient.getOutputStream());
                    // Greets again over the secured channel, as STARTTLS requires; only the first
                    // greeting form is sent here, with no fallback.
                    this.writeCommand(this.smtpOut, strings[0] + hostAddress);
                    this.readResponse();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.ipClient != null) {
                try {
                    this.ipClient.disconnect();
                } catch (Exception de) {
                }
            }
            throw new SmtpException(e.getMessage(), e);
        }

        if (Checks.counter != 0) {
            sslFlag = !flag;
        }

    }

    /**
     * Holds the monitor while the closing command, the client close and the clearing of fields run
     * as one step. A null smtpOut skips sending, but listeners are still notified.
     */
    public void disconnect() throws SmtpException {
        synchronized (this) {
            try {
                if (sslFlag) {
                    this.smtpConn = null;
                } else if (this.smtpOut != null) {
                    // Sends the closing command from strings[4] and reads its reply before closing
                    // the client.
                    this.writeCommand(this.smtpOut, strings[4]);
                    this.readResponse();
                    this.ipClient.disconnect();
                    this.smtpOut = null;
                    this.smtpIn = null;
                    this.smtpConn = null;
                }
            } catch (Exception e) {
                throw new SmtpException(e.getMessage(), e);
            }
        }

        this.fireSmtpDisconnected(this.hostname);
    }

    // Connection Type

    public void setConnectionType(int type) {
        this.connectionType = type;
    }

    public int getConnectionType() {
        return connectionType;
    }

    // Server Certificates

    public void setServerCertificates(String certificate, String password) {
        this.serverCertificate = certificate;
        this.serverCertificatePassword = password;
    }

    public void setServerCertificates(String certificate,
                                      String password,
                                      String keyPassword) {
        this.serverCertificate = certificate;
        this.serverCertificatePassword = password;
        this.serverKeyPassword = keyPassword;
    }

    // Client Certificates

    public void setClientCertificates(String certificate, String password) {
        this.clientCertificate = certificate;
        this.clientCertificatePassword = password;
    }

    public void setClientCertificates(String certificate,
                                      String password,
                                      String keyPassword) {
        this.clientCertificate = certificate;
        this.clientCertificatePassword = password;
        this.clientKeyPassword = keyPassword;
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles with the position, e.g. index 8 gives 8 % 5 = 3 and key 45.
            switch (index % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }


    static {
        // Slots 0 and 3 are the two greeting prefixes, slot 1 is the upgrade command, slot 2 is
        // the charset name and slot 4 is the closing command.
        String[] values = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};
        strings = values;
    }


}
