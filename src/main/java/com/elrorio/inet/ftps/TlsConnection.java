package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.SocketConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A control or data connection of an FTPS session: while secure, TLS
 * runs over the socket from its first byte (the client side, also on an
 * accepted active-mode data connection); startTls() layers TLS on an open
 * connection (AUTH). Its streams follow the socket, so readers made
 * before startTls() go on over TLS.
 */
public class TlsConnection extends SocketConnection {

    private SSLContext sslContext;
    private boolean secure;

    private final InputStream input = new InputStream() {
        public int read() throws IOException {
            return socketInput().read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return socketInput().read(b, off, len);
        }

        public int available() throws IOException {
            return socketInput().available();
        }
    };

    private final OutputStream output = new OutputStream() {
        public void write(int b) throws IOException {
            socketOutput().write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            socketOutput().write(b, off, len);
        }

        public void flush() throws IOException {
            socketOutput().flush();
        }
    };

    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /** Whether the connections opened from now on run TLS. */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /** Layers TLS on the open connection; later connections are secure too. */
    public void startTls() throws FtpException {
        try {
            setSocket(layer(getSocket()));
            secure = true;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    protected Socket opened(Socket socket) throws IOException {
        return secure ? layer(socket) : socket;
    }

    private Socket layer(Socket socket) throws IOException {
        SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
                socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        tls.setUseClientMode(true);
        tls.startHandshake();
        return tls;
    }

    public InputStream getInputStream() throws FtpException {
        super.getInputStream();
        return input;
    }

    public OutputStream getOutputStream() throws FtpException {
        super.getOutputStream();
        return output;
    }

    private InputStream socketInput() throws FtpException {
        return super.getInputStream();
    }

    private OutputStream socketOutput() throws FtpException {
        return super.getOutputStream();
    }
}
