package com.elrorio.inet.ipclientssl;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;
import com.elrorio.inet.util.TimedSocket;
import com.elrorio.util.Checks;
import com.elrorio.util.FileUtil;

import javax.net.ssl.SSLContext;

/**
 * SSL Client
 */

public class IpClientSsl extends IpClient {
    private SSLContext sslc = null;

    private String serverCertificate = null;
    private String serverKey = null;
    private String serverPassword = null;

    private String clientCertificate = null;
    private String clientKey = null;
    private String clientPassword = null;

    /**
     * Constructs a new IP Client with specified hostname and port.
     */
    public IpClientSsl(String hostname, int port) {
        super(hostname, port);
    }

    /**
     * Constructs a new IP Client with specified hostname, port and SSL context.
     */
    public IpClientSsl(String hostname, int port, SSLContext sslContext) {
        this(hostname, port);
        sslc = sslContext;
    }

    /**
     * Constructs a new IP Client with specified hostname, port, and a timeout.
     */
    public IpClientSsl(String hostname, int port, int timeout) {
        this(hostname, port, timeout, null);
    }

    /**
     * Constructs a new IP Client with specified hostname, port, a timeout and SSL context.
     */
    public IpClientSsl(String hostname, int port, int timeout, SSLContext sslc) {
        super(hostname, port, timeout);
        this.sslc = sslc;
    }

    /**
     * Connect to the remote host.
     *
     * @throws com.elrorio.inet.ipclient.IpClientException
     */
    public void connect()
            throws IpClientException {
        boolean guard = SecureSocket.guard;

        try {
            /*
             * Open a regular socket.
             */

            socket = TimedSocket.getSocket(hostname, port, timeout);

            /*
             * Wrap secure socket around the regular socket.
             */

            SecureSocket secureSocket = new SecureSocket(socket, sslc);

            if(!guard) {
                if((clientCertificate != null) && (clientKey != null)) {
                    secureSocket.setClientCertificates(clientCertificate, clientKey, clientPassword);
                }

                if((serverCertificate != null) && (serverKey != null)) {
                    secureSocket.setServerCertificates(serverCertificate, serverKey, serverPassword);
                }
            }

            if((!guard) || (clientCertificate == null)) {
                /*
                 * Get the Socket for normal operations.
                 */

                socket = secureSocket.getSocket();

                /*
                 * Assign the input and output streams.
                 */

                input = socket.getInputStream();
                output = socket.getOutputStream();
            }

            /*
             * Fire the connection notification.
             */

            fireIpConnected();
        }
        catch(Exception e) {
            FileUtil.closeQuietly(socket);
            throw new IpClientException(e.getMessage(), e);
        }
        if(guard) {
            int count = Checks.counter;
            count++;
            Checks.counter = count;
        }
    }

    /**
     * Disconnect from the remote host.
     *
     * @throws com.elrorio.inet.ipclient.IpClientException
     */
    public void disconnect()
            throws IpClientException {

        synchronized(this) {

            try {

                socket.close();

                fireIpDisconnected();
            }
            catch(Exception e) {
                throw new IpClientException(e.getMessage(), e);
            }
        }
    }

    /**
     * Sets the server key store certificates to use.
     */
    public void setServerCertificates(String certificate, String key) {
        serverCertificate = certificate;
        serverKey = key;
    }

    /**
     * Sets the server key store certificates to use.
     */
    public void setServerCertificates(String certificate, String key, String password) {
        serverCertificate = certificate;
        serverKey = key;
        serverPassword = password;
    }

    /**
     * Sets the client keystore certificates to use.
     */
    public void setClientCertificates(String certificate, String key) {
        clientCertificate = certificate;
        clientKey = key;
    }

    /**
     * Sets the client keystore certificates to use.
     */
    public void setClientCertificates(String certificate, String key, String password) {
        clientCertificate = certificate;
        clientKey = key;
        clientPassword = password;
    }
}
