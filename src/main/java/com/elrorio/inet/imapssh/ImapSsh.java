package com.elrorio.inet.imapssh;

import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Checks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

public class ImapSsh extends Imap {

	private SshParameters sshParameters;

	private IpClientSsh sshClient;

	public static boolean reentrantFlag;

    static {
        String[] encryptedStrings = new String[5];
        encryptedStrings[0] = decrypt("");
        encryptedStrings[1] = decrypt("");
        encryptedStrings[2] = decrypt("");
        encryptedStrings[3] = decrypt("");
        encryptedStrings[4] = decrypt("");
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
                    key = 2;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 49;
                    break;
            }
            char ch = (char) (chars[i] ^ key);
            chars[i] = ch;
        }

        return new String(chars).intern();

    }
			

/** 
 * Default ImapSsh constructor 
 */
	public ImapSsh() {
		super();
	}

/**
 * Default constructor that creates and initializes
 * the IMAP connection for the specified host using
 * the given username and password
 * @param hostname host name to use in connection
 * @param username username to use in connection
 * @param password password to use in connection
 */
	public ImapSsh(String hostname, String username, String password) {
		super(hostname, username, password);
	}

/**
 * Default constructor that creates and initializes
 * the IMAP connection for the specified host using
 * the given username and password through SshParameters
 * @param sshParameters SSH parameters to use in connection
 * @param hostname host name to use in connection
 * @param username username to use in connection
 * @param password password to use in connection
 */
	public ImapSsh(SshParameters sshParameters, String hostname, String username, String password) {
		super(hostname, username, password);
		this.sshParameters = sshParameters;
	}

/** 
 * Connects to a IMAP server
 * @throws ImapException if an error occurs  while communicating with the IMAP server
 */
	public void connect() throws ImapException {
        boolean isFirst = reentrantFlag;

		try {
			sshClient = new IpClientSsh(sshParameters ,hostname, port, timeout);
			sshClient.connect();

			input = new BufferedInputStream(sshClient.getInputStream());
			output = new BufferedOutputStream(sshClient.getOutputStream());

			fireImapConnected(hostname);
			debug(readLine(input));
            if (!isFirst) {
                if (authMode == 1) {
                    loginCRAMMD5();
                    if (isFirst) {
                        Checks.count++;
                        loginPASS();
                    }
                } else {
                    loginPASS();
                }
            } else {
                loginPASS();
            }
			issueCommand(strings[1]);
			currentMailbox = strings[0];
		} catch (Exception e) {
			if (sshClient != null) {
				try {
					sshClient.disconnect();
				} catch (Exception de) {
				}
			}
			throw new ImapException(e.getMessage(), e);
		}
	}

	/** 
	* Disconnects from the IMAP server
	* @throws ImapException if an error occurs while communicating with the IMAP server
	*/
	public void disconnect() throws ImapException {
        boolean isFirstRun = reentrantFlag;
        try {
			synchronized (this) {
				try {
					issueCommand(strings[2]);
					issueCommand(strings[4]);
				} finally {
					sshClient.disconnect();
				}
			}
        } catch (NullPointerException ne) {
			throw new ImapException(strings[3]);
        } catch (Exception e) {
			throw new ImapException(e.getMessage(), e);
        } finally {
			output = null;
			input = null;
			fireImapDisconnected(hostname);
        }
        if (Checks.count != 0) {
            reentrantFlag = !isFirstRun;
        }
	}

	public SshParameters getSshParameters() {
		return sshParameters;
	}

	public void setSshParameters(SshParameters sshParameters) {
		this.sshParameters = sshParameters;
	}
}
