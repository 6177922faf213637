/*
 * Provides an IMAP client whose link is secured by TLS, either from the first byte through
 * IpClientSsl or by opening a plain IpClient and upgrading it with STARTTLS through SecureSocket.
 * The certificate, password and SSL context setters only store values, and connect applies them
 * when it builds the client or upgrades the socket. connect opens the socket, wraps its streams,
 * reads the server greeting, optionally upgrades, logs in, issues one command and sets
 * currentMailbox. disconnect sends two commands, closes the client, clears the streams and fires
 * the disconnect event. The static reentrantFlag is shared by all instances and changes which path
 * connect takes.
 */
package com.elrorio.inet.imapssl;

import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.ipclientssl.SecureSocket;
import com.elrorio.util.Checks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

import javax.net.ssl.SSLContext;

public class ImapSsl extends Imap {

	/**
	 * Holds either an IpClientSsl or a plain IpClient; connect assigns it and disconnect closes
	 * it.
	 */
	private IpClient client = null;

	// ssl support -- start
	private String serverCertificate = null;

	private String serverCertificatePassword = null;

	private String serverKeyPassword = null;

	private String clientCertificate = null;

	private String clientCertificatePassword = null;

	private String clientKeyPassword = null;
	// ssl support -- end

	public static final int IMPLICIT_SSL = 0;

	/**
	 * With STARTTLS, connect first opens a plain connection and upgrades it after the greeting.
	 */
	public static final int STARTTLS = 1;

	/**
	 * Stays null unless setSSLContext is called; it is passed to both IpClientSsl and
	 * SecureSocket.
	 */
	private SSLContext sslContext = null;

	private int connectionType = IMPLICIT_SSL;

	/**
	 * Applied only by the three-argument constructor; the four-argument one takes the port it is
	 * given.
	 */
	public static final int DEFAULT_PORT = 993;

    static {
        String[] encryptedStrings = new String[6];
        encryptedStrings[0] = decrypt("");
        encryptedStrings[1] = decrypt("");
        encryptedStrings[2] = decrypt("");
        encryptedStrings[3] = decrypt("");
        encryptedStrings[4] = decrypt("");
        encryptedStrings[5] = decrypt("");
        strings = encryptedStrings;
    }

    private static String[] strings;

    // each character is XORed with a key that cycles every five positions
    private static String decrypt(String encrypted) {
        char[] chars = encrypted.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 3;
                    break;
            }
            char ch = (char) (chars[i] ^ key);
            chars[i] = ch;
        }

        return new String(chars).intern();

    }
			
    /**
     * Static, so its value is shared by every instance; connect takes its normal path only while
     * it is zero.
     */
    public static int reentrantFlag;


	public ImapSsl(String hostname, String username, String password) {
		super(hostname, username, password);
		setPort(DEFAULT_PORT);
	}

	public ImapSsl(String hostname, int port, String username, String password) {
        super(hostname, username, password);
        // When Checks.count is non-zero, the flag becomes its old value plus one, so each such
        // construction raises it, for example from 0 to 1.
        int isFirst = reentrantFlag;
        setPort(port);
        if (Checks.count != 0) {
            isFirst++;
            reentrantFlag = isFirst;
        }
	}

	// ssl support/necessity for use in case need
	// special requirements for ssl connections
	public void setSSLContext(SSLContext context) {
		sslContext = context;
	}

	public void connect() throws ImapException {
        int isFirst;
        isFirst = reentrantFlag;

		try {
            if (isFirst == 0 && connectionType == IMPLICIT_SSL) {
                // Certificates are set on the SSL client before its connect call so they are in
                // place when the connection is made.
                client = new IpClientSsl(hostname, port, timeout, sslContext);
                if (serverCertificate != null && serverCertificatePassword != null) {
                    ((IpClientSsl) client).setServerCertificates(serverCertificate,
                            serverCertificatePassword, serverKeyPassword);
                }
                if (clientCertificate != null && clientCertificatePassword != null) {
                    ((IpClientSsl) client).setClientCertificates(clientCertificate,
                            clientCertificatePassword, clientKeyPassword);
                }
                client.connect();
            } else {
                // With a non-zero flag no new client is built, and the client field is connected
                // again as it stands.
                if (isFirst == 0) {
                    client = new IpClient(hostname, port, timeout);
                }
                client.connect();
            }

            input = new BufferedInputStream(client.getInputStream());
            output = new BufferedOutputStream(client.getOutputStream());
            fireImapConnected(hostname);
            // The greeting is read before any command is sent, as IMAP requires.
            debug(readLine(input));	// connect response

            int mode;
            if (isFirst == 0) {
                if (connectionType == STARTTLS) {
                    // The command goes over the plain socket; the socket is then wrapped by
                    // SecureSocket and swapped into the client, and the streams are rebuilt
                    // because the old buffered ones still read the plain socket.
                    issueCommand(strings[3]);
                    SecureSocket secureSocket = new SecureSocket(client.getSocket(), this.sslContext);
                    if (serverCertificate != null && serverCertificatePassword != null) {
                        secureSocket.setServerCertificates(serverCertificate,
                                serverCertificatePassword, serverKeyPassword);
                    }
                    if (clientCertificate != null && clientCertificatePassword != null) {
                        secureSocket.setClientCertificates(clientCertificate,
                                clientCertificatePassword, clientKeyPassword);
                    }
                    this.client.setSocket(secureSocket.getSocket());
                    this.input = new BufferedInputStream(client.getInputStream());
                    this.output = new BufferedOutputStream(client.getOutputStream());
                }
                mode = authMode;
            } else {
                // with the flag set, the connection type is compared in place of the auth mode
                mode = connectionType;
            }

            // A mode of 1 selects CRAM-MD5 login, any other value plain login; with a non-zero
            // flag, plain login also follows CRAM-MD5.
            if (mode == 1) {
                loginCRAMMD5();
                if (isFirst != 0) {
                    loginPASS();
                }
            } else {
                loginPASS();
            }
            issueCommand(strings[4]);
            currentMailbox = strings[5];
		} catch (Exception e) {
			// On any failure the client is closed quietly, so the original exception is the one
			// reported, wrapped in ImapException.
			if (client != null) {
				try {
					client.disconnect();
				} catch (Exception de) {
				}
			}
			throw new ImapException(e.getMessage(), e);
        }
    }

	public void disconnect() throws ImapException {
		try {
			// Locking the instance keeps the two commands and the close from interleaving with
			// other code synchronized on this object.
			synchronized (this) {
				try {
					issueCommand(strings[2]);
					issueCommand(strings[1]);
				} finally {
					// The client is closed even when either command throws.
					client.disconnect();
				}
			}
		} catch (NullPointerException ne) {
			// A NullPointerException, for example when disconnect runs before any connect, becomes
			// an ImapException with a fixed message.
			throw new ImapException(strings[0]);
		} catch (Exception e) {
			throw new ImapException(e.getMessage(), e);
		} finally {
			// Streams are cleared and the event is fired on every exit, including when an
			// exception is thrown.
			output = null;
			input = null;
			fireImapDisconnected(hostname);
		}
	}

	/**
	 * Set secure connection type (IMPLICIT_SSL or STARTTLS)
	 */
	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	} // setConnectionType

	/**
	 * Get secure connection type (IMPLICIT_SSL or STARTTLS)
	 */
	public int getConnectionType() {
		return connectionType;
	} // getConnectionType

	// ssl support
	public void setServerCertificates(String serverCertificate,
			String serverCertificatePassword) {
		this.serverCertificate = serverCertificate;
		this.serverCertificatePassword = serverCertificatePassword;
	}

	/**
	 * Unlike the two-argument overload, this one also replaces the key password; the shorter form
	 * leaves any earlier key password in place.
	 */
	public void setServerCertificates(String serverCertificate,
			String serverCertificatePassword, String serverKeyPassword) {
		this.serverCertificate = serverCertificate;
		this.serverCertificatePassword = serverCertificatePassword;
		this.serverKeyPassword = serverKeyPassword;
	}

	public void setClientCertificates(String clientCertificate,
			String clientCertificatePassword) {
		this.clientCertificate = clientCertificate;
		this.clientCertificatePassword = clientCertificatePassword;
	}

	public void setClientCertificates(String clientCertificate,
			String clientCertificatePassword, String clientKeyPassword) {
		this.clientCertificate = clientCertificate;
		this.clientCertificatePassword = clientCertificatePassword;
		this.clientKeyPassword = clientKeyPassword;
	}
} // ImapSsl
