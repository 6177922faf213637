package com.elrorio.inet.ipclientssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Layers a client TLS socket over a connected socket. The SSL context is
 * the one given or, for null, one built from the key stores set here:
 * the server certificates are the ones trusted, the client certificate
 * is the key this side shows; with neither, the JDK's defaults. A key
 * store is named by its file, its password and the password of its key
 * (null: the store's password).
 */
public class SecureSocket {

    public static boolean guard;

    private Socket socket;
    private SSLContext context;

    private String serverStore = null;
    private String serverStorePassword = null;

    private String clientStore = null;
    private String clientStorePassword = null;
    private String clientKeyPassword = null;

    public SecureSocket(Socket socket, SSLContext context) {
        this.socket = socket;
        this.context = context;
    }

    public void setServerCertificates(String keyStore, String storePassword, String keyPassword) {
        serverStore = keyStore;
        serverStorePassword = storePassword;
    }

    public void setClientCertificates(String keyStore, String storePassword, String keyPassword) {
        clientStore = keyStore;
        clientStorePassword = storePassword;
        clientKeyPassword = keyPassword;
    }

    /**
     * Returns the TLS socket over the connected socket, after its handshake.
     */
    public Socket getSocket() throws IOException, GeneralSecurityException {
        SSLContext sslContext = context != null ? context : createContext(serverStore, serverStorePassword,
            clientStore, clientStorePassword, clientKeyPassword);
        String host = ((InetSocketAddress) socket.getRemoteSocketAddress()).getHostString();
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
        sslSocket.setUseClientMode(true);
        sslSocket.startHandshake();
        return sslSocket;
    }

    /**
     * A TLS context that trusts the certificates of the server key store and
     * shows the key of the client key store; for a null store, the JDK's default.
     */
    public static SSLContext createContext(String serverStore, String serverStorePassword,
            String clientStore, String clientStorePassword, String clientKeyPassword)
            throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = null;
        if (clientStore != null) {
            keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(clientStore, clientStorePassword),
                (clientKeyPassword != null ? clientKeyPassword : clientStorePassword).toCharArray());
        }
        TrustManagerFactory trust = null;
        if (serverStore != null) {
            trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(load(serverStore, serverStorePassword));
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys == null ? null : keys.getKeyManagers(),
            trust == null ? null : trust.getTrustManagers(), null);
        return sslContext;
    }

    private static KeyStore load(String file, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }
}
