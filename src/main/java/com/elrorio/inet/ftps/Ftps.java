package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.Ftp;
import com.elrorio.inet.ftp.FtpBaseImplementation;
import com.elrorio.inet.ftp.FtpException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An FTP session over TLS (RFC 4217). Explicit TLS (the default) connects
 * in clear, sends AUTH TLS and goes on over TLS; implicit TLS runs TLS
 * from the first byte (setImplicit, usually on port 990). After the login,
 * data connections are protected (PROT P); setProtectionLevel('C') clears them.
 * <p>
 * The TLS context is the one set with setSSLContext, else one made from the
 * certificates set here, else the JVM's default.
 */
public class Ftps extends Ftp {

    public static int flowFlag;

    private TlsConnection control;
    private TlsConnection data;
    private boolean implicit;
    private SSLContext sslContext;
    private String[] serverCertificates;
    private String[] clientCertificates;

    public Ftps() {
        this(new TlsConnection(), new TlsConnection());
    }

    private Ftps(TlsConnection control, TlsConnection data) {
        super(new FtpBaseImplementation(control, data));
        this.control = control;
        this.data = data;
    }

    public synchronized void setImplicit(boolean implicit) {
        this.implicit = implicit;
    }

    public synchronized boolean isImplicit() {
        return implicit;
    }

    public synchronized void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Trusts the server certificate stored under alias in the key store
     * file (every certificate in it when alias is null).
     */
    public synchronized void setServerCertificates(String keyStore, String password, String alias) {
        serverCertificates = new String[] {keyStore, password, alias};
    }

    /** Presents the key and certificate stored under alias in the key store file. */
    public synchronized void setClientCertificates(String keyStore, String password, String alias) {
        clientCertificates = new String[] {keyStore, password, alias};
    }

    public synchronized void connect() throws FtpException {
        connect(true);
    }

    public synchronized void connect(boolean login) throws FtpException {
        SSLContext context = getSSLContext();
        control.setSSLContext(context);
        data.setSSLContext(context);
        control.setSecure(implicit);
        data.setSecure(false);
        if (implicit) {
            super.connect(login);
        } else {
            super.connect(false);
            issueCommandCheck("AUTH TLS");
            control.startTls();
            if (login)
                login();
        }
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
        if (sslContext != null)
            return sslContext;
        try {
            if (serverCertificates == null && clientCertificates == null)
                return SSLContext.getDefault();
            SSLContext context = SSLContext.getInstance("TLS");
            KeyManagerFactory keys = null;
            if (clientCertificates != null) {
                keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(load(clientCertificates, true), clientCertificates[1].toCharArray());
            }
            TrustManagerFactory trust = null;
            if (serverCertificates != null) {
                trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(load(serverCertificates, false));
            }
            context.init(keys == null ? null : keys.getKeyManagers(),
                    trust == null ? null : trust.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /** The entries under alias (all, when it is null) of the key store {file, password, alias}. */
    private static KeyStore load(String[] store, boolean key) throws Exception {
        char[] password = store[1] == null ? null : store[1].toCharArray();
        KeyStore all = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(store[0]);
        try {
            all.load(in, password);
        } finally {
            in.close();
        }
        KeyStore chosen = KeyStore.getInstance(KeyStore.getDefaultType());
        chosen.load(null, null);
        KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(password);
        for (Enumeration aliases = all.aliases(); aliases.hasMoreElements();) {
            String alias = (String) aliases.nextElement();
            if (store[2] != null && !store[2].equals(alias))
                continue;
            if (key && all.isKeyEntry(alias))
                chosen.setEntry(alias, all.getEntry(alias, protection), protection);
            else if (!key && all.getCertificate(alias) != null)
                chosen.setCertificateEntry(alias, all.getCertificate(alias));
        }
        return chosen;
    }
}
