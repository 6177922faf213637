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
    private String serverPassword = null;
    private String serverKeyPassword = null;

    private String clientCertificate = null;
    private String clientPassword = null;
    private String clientKeyPassword = null;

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
                if((clientCertificate != null) && (clientPassword != null)) {
                    secureSocket.setClientCertificates(clientCertificate, clientPassword, clientKeyPassword);
                }

                if((serverCertificate != null) && (serverPassword != null)) {
                    secureSocket.setServerCertificates(serverCertificate, serverPassword, serverKeyPassword);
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
    public void setServerCertificates(String certificate, String password) {
        serverCertificate = certificate;
        serverPassword = password;
    }

    /**
     * Sets the server key store certificates to use.
     */
    public void setServerCertificates(String certificate, String password, String keyPassword) {
        serverCertificate = certificate;
        serverPassword = password;
        serverKeyPassword = keyPassword;
    }

    /**
     * Sets the client keystore certificates to use.
     */
    public void setClientCertificates(String certificate, String password) {
        clientCertificate = certificate;
        clientPassword = password;
    }

    /**
     * Sets the client keystore certificates to use.
     */
    public void setClientCertificates(String certificate, String password, String keyPassword) {
        clientCertificate = certificate;
        clientPassword = password;
        clientKeyPassword = keyPassword;
    }
}
