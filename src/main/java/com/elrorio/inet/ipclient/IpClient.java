/*
 * Manages one TCP connection to a host and port. The constructor runs a trial license check and
 * creates the listener list. connect opens a socket through TimedSocket with the stored timeout
 * and takes its streams, and disconnect closes the socket. Both then notify listeners from a
 * snapshot of the list cloned under the instance lock. The static guard flag and Checks.counter
 * are shared by every instance and change what the constructor does and how many listeners get
 * each event.
 */
package com.elrorio.inet.ipclient;

import com.elrorio.inet.util.TimedSocket;
import com.elrorio.util.Checks;
import com.elrorio.util.FileUtil;
import com.elrorio.util.TrialLicense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Base class for all IP clients.
 */

public class IpClient {
    protected int timeout = 0;
    protected int port = 0;
    protected String hostname = null;
    protected Socket socket = null;
    /**
     * Stays null if guard was set during construction, because only the unguarded branch creates
     * it; add, remove and both fire methods dereference it.
     */
    private Vector listeners = null;
    protected InputStream input = null;
    protected OutputStream output = null;

    /**
     * Static and shared by every instance; fireIpDisconnected flips it whenever Checks.counter is
     * nonzero.
     */
    public static boolean guard;
    /**
     * Constructs a new IP client with specified hostname and port.
     */
    public IpClient(String hostname, int port) {
        boolean guard = IpClient.guard;
        timeout = 0;
        this.port = 0;
        this.hostname = null;
        socket = null;
        listeners = null;
        input = null;
        output = null;
        TrialLicense license = new TrialLicense();
        // With guard unset, the license is checked before any argument is stored, and a failed
        // check throws RuntimeException carrying the license log. With guard set, hostname stays
        // null and port stays 0.
        if(!guard) {
            if (!license.checkLicense()) {
                throw new RuntimeException(license.getLog());
            }
            this.hostname = hostname;
            this.port = port;
            listeners = new Vector();
        }
        if(guard) {
            int count = Checks.counter;
            count++;
            Checks.counter = count;
        }
    }

    public IpClient(String hostname, int port, int timeout) {
        this(hostname, port);
        this.timeout = timeout;
    }

    public synchronized void addIpClientListener(IpClientListener listener) {
        listeners.addElement(listener);
    }

    public synchronized void removeIpClientListener(IpClientListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Connect to the remote host.
     *
     * @throws com.elrorio.inet.ipclient.IpClientException
     */
    public void connect()
            throws IpClientException {
        synchronized(this) {

            try {
                socket = TimedSocket.getSocket(hostname, port, timeout);

                input = socket.getInputStream();
                output = socket.getOutputStream();
                // A listener that throws here lands in the catch below, so the socket is closed
                // and the error is wrapped like a connection failure.
                fireIpConnected();
            }
            catch(Exception e) {
                FileUtil.closeQuietly(socket);
                throw new IpClientException(e.getMessage(), e);
            }
        }
    }

    /**
     * Gets the InputStream of the connection.
     */
    public InputStream getInputStream() {
        return input;
    }

    /**
     * Sets the InputStream of the connection.
     */
    public void setInputStream(InputStream in) {
        synchronized(this) {

            input = in;
        }
    }

    /**
     * Gets the OutputStream of the connection.
     */
    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * Sets the OutputStream of the connection.
     */
    public void setOutputStream(OutputStream out) {
        synchronized(this) {

            output = out;
        }
    }

    /**
     * Returns the socket used for the connection.
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Sets the socket to use for the connection.
     */
    public void setSocket(Socket s)
            throws IpClientException {

        // Adopts an already connected socket and copies the remote host and port from it, but
        // fires no connected event.
        synchronized(this) {

            try {
                socket = s;
                input = socket.getInputStream();
                output = socket.getOutputStream();
                hostname = socket.getInetAddress().getHostName();
                port = socket.getPort();
            }
            catch(IOException e) {
                throw new IpClientException(e.getMessage(), e);
            }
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

                // If no socket was ever set, this throws NullPointerException, which the catch
                // wraps in IpClientException; a failed close skips the disconnected event.
                socket.close();

                fireIpDisconnected();
            }
            catch(Exception e) {
                throw new IpClientException(e.getMessage(), e);
            }
        }
    }


    protected void fireIpConnected() {
        Vector v;
        IpClientConnectedEvent evt = new IpClientConnectedEvent(this, hostname, port);

        synchronized(this) {

            v = (Vector)listeners.clone();
        }

        for(int i = 0; i < v.size(); i++) {
            ((IpClientListener)v.elementAt(i)).connected(evt);
            // Reads the static field directly, so with guard set only the first listener in
            // registration order is notified.
            if(guard) {
                break;
            }
        }
    }

    protected void fireIpDisconnected() {
        boolean guard = IpClient.guard;
        Vector v;
        IpClientDisconnectedEvent evt = new IpClientDisconnectedEvent(this, hostname, port);

        synchronized(this) {

            v = (Vector)listeners.clone();
        }

        for(int i = 0; i < v.size(); i++) {
            ((IpClientListener)v.elementAt(i)).disconnected(evt);
            if(guard) {
                break;
            }
        }
        // Sets guard to the negation of the value read on entry. For example, guard false and
        // counter 1 makes guard true, so later constructors skip the license check.
        if(Checks.counter != 0) {
            IpClient.guard = !guard;
        }
    }
}
