/*
 * Wraps one java.net socket as an FtpConnection, opened either by connecting out, or by first
 * binding a listening socket with prepareIncoming and then accepting one peer with openIncoming.
 * At most one socket and one server socket are held; openOutgoing and prepareIncoming first close
 * whatever is held, and openIncoming always discards the server socket. Subclasses can override
 * opened to lay another socket over the connected one.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An FtpConnection over a TCP socket: outgoing with a connect and read
 * timeout and SO_LINGER (linger &lt; 0 leaves it off), or incoming,
 * accepted on a free local port of the data port range.
 */
public class SocketConnection implements FtpConnection {

    private Socket socket;
    private ServerSocket serverSocket;

    public Socket getSocket() {
        return socket;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public void openOutgoing(String host, int port, int timeout, int linger) throws FtpException {
        close();
        Socket s = new Socket();
        try {
            // The timeout bounds the connect here and then, through configure, each read; zero
            // means waiting without limit in both.
            s.connect(new InetSocketAddress(host, port), timeout);
            socket = opened(configure(s, timeout, linger));
        } catch (IOException e) {
            // The unconnected or half-configured socket is closed before the error is raised.
            FileUtil.closeQuietly(s);
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void prepareIncoming(int portStart, int portEnd, int timeout) throws FtpException {
        close();
        IOException failure = null;
        // Ports are tried upward and the first one that binds wins; e.g. with 5000 taken, the
        // range 5000-5002 binds 5001. With portStart above portEnd, no port is tried and the
        // message says so.
        for (int p = portStart; p <= portEnd; p++) {
            try {
                serverSocket = new ServerSocket(p);
                // This timeout limits how long the accept in openIncoming waits.
                serverSocket.setSoTimeout(timeout);
                return;
            } catch (IOException e) {
                failure = e;
            }
        }
        throw new FtpException(portStart + "-" + portEnd + ": "
                + (failure == null ? "no port in range" : failure.getMessage()), failure);
    }

    public void openIncoming(int timeout, int linger) throws FtpException {
        if (serverSocket == null)
            throw new FtpException("no data port prepared");
        Socket s = null;
        try {
            s = serverSocket.accept();
            socket = opened(configure(s, timeout, linger));
        } catch (IOException e) {
            FileUtil.closeQuietly(s);
            throw new FtpException(e.getMessage(), e);
        } finally {
            // The listening socket is closed whether or not accept succeeds, so each incoming
            // connection needs a fresh prepareIncoming.
            FileUtil.closeQuietly(serverSocket);
            serverSocket = null;
        }
    }

    /** The socket the connection runs over, given the one just connected; a subclass may layer it. */
    protected Socket opened(Socket socket) throws IOException {
        return socket;
    }

    /** Replaces the socket the connection runs over with one layered on it. */
    protected void setSocket(Socket socket) {
        this.socket = socket;
    }

    private static Socket configure(Socket s, int timeout, int linger) throws IOException {
        s.setSoTimeout(timeout);
        if (linger >= 0)
            s.setSoLinger(true, linger);
        return s;
    }

    public boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    public void close() {
        FileUtil.closeQuietly(socket);
        FileUtil.closeQuietly(serverSocket);
        socket = null;
        serverSocket = null;
    }

    public InputStream getInputStream() throws FtpException {
        try {
            return checked().getInputStream();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public OutputStream getOutputStream() throws FtpException {
        try {
            return checked().getOutputStream();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private Socket checked() throws FtpException {
        if (socket == null)
            throw new FtpException("not connected");
        return socket;
    }
}
