package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.Ftp;
import com.elrorio.inet.ftp.FtpBaseImplementation;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ipclientssl.SecureSocket;

import javax.net.ssl.SSLContext;

/**
 * An FTP session over TLS (RFC 4217, explicit TLS): connects in clear,
 * sends AUTH TLS and goes on over TLS. After the login, data connections
 * are protected (PROT P); setProtectionLevel('C') clears them.
 * <p>
 * The TLS context trusts the key store set with setServerCertificates,
 * else the JDK's default trust, as SecureSocket makes it.
 */
public class Ftps extends Ftp {

    public static int flowFlag;

    private TlsConnection control;
    private TlsConnection data;
    private String[] serverCertificates;

    public Ftps() {
        this(new TlsConnection(), new TlsConnection());
    }

    private Ftps(TlsConnection control, TlsConnection data) {
        super(new FtpBaseImplementation(control, data));
        this.control = control;
        this.data = data;
    }

    /** Trusts the certificates of the key store file. */
    public synchronized void setServerCertificates(String keyStore, String storePassword, String keyPassword) {
        serverCertificates = new String[] {keyStore, storePassword, keyPassword};
    }

    public synchronized void connect() throws FtpException {
        connect(true);
    }

    public synchronized void connect(boolean login) throws FtpException {
        SSLContext context = getSSLContext();
        control.setSSLContext(context);
        data.setSSLContext(context);
        control.setSecure(false);
        data.setSecure(false);
        super.connect(false);
        issueCommandCheck("AUTH TLS");
        control.startTls();
        if (login)
            login();
        setProtectionLevel('P');
    }

    /**
     * Sets the protection of the data connections: 'C' clear, 'P' private
     * (TLS). Sends PBSZ 0 and PROT; the level changes when the server agrees.
     */
    public synchronized void setProtectionLevel(char level) throws FtpException {
        issueCommandCheck("PBSZ 0");
        issueCommandCheck("PROT " + level);
        data.setSecure(level != 'C');
    }

    private SSLContext getSSLContext() throws FtpException {
        String[] server = serverCertificates != null ? serverCertificates : new String[3];
        try {
            return SecureSocket.createContext(server[0], server[1], null, null, null);
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }
}
