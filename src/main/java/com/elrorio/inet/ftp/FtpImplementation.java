/*
 * Holds the settings and listener list of an FTP session and declares the operations a concrete
 * protocol class must supply; the fields are protected, so subclasses read them directly.
 * Listeners are added and removed under this object's lock, and fireEvent hands each event to a
 * snapshot of them. The interrupted flag is raised by interrupt and stays raised until reset is
 * called, so a later transfer still sees it. deleteDirRecursive is built only from the abstract
 * operations: it changes into a folder, lists it, deletes or recurses per entry, restores the old
 * folder and removes the now empty one.
 */
package com.elrorio.inet.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The protocol side of an Ftp session: the session settings, the
 * listeners and the transfer helpers, and every operation that Ftp hands on.
 *
 * @see FtpBaseImplementation
 */
public abstract class FtpImplementation {

    /**
     * The owning session, set by setFtp; null until then.
     */
    protected Ftp ftp;
    protected String host;
    protected int port;
    protected String user;
    protected String password;
    protected int timeout;
    /**
     * Starts at -1 rather than 0, so getLinger reports -1 until setLinger is called;
     * SocketConnection.configure turns SO_LINGER on only for values of zero or more.
     */
    protected int linger = -1;
    protected boolean autoMode;
    protected String targetFile;
    protected String targetPath;
    protected String encodingWire;
    protected String encodingDisk;
    /**
     * Starts at 4096; here it is only stored and returned, through the block transfer size
     * accessors.
     */
    protected int blockSize = 4096;
    /**
     * Raised by interrupt and lowered only by reset.
     */
    protected boolean interrupted;
    /**
     * Changed only under this object's lock in addListener and removeListener, and read in
     * fireEvent through a copy taken under the same lock.
     */
    protected Vector listeners = new Vector();
    private boolean debug;
    /**
     * Defaults to System.out; setting it to null silences debugPrint even with debug on.
     */
    private PrintStream debugStream = System.out;
    private String portAddress;

    public void setFtp(Ftp ftp) {
        this.ftp = ftp;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getLinger() {
        return linger;
    }

    public void setLinger(int linger) {
        this.linger = linger;
    }

    public void setAuto(boolean auto) {
        autoMode = auto;
    }

    public int getBlockTransferSize() {
        return blockSize;
    }

    public void setBlockTransferSize(int size) {
        blockSize = size;
    }

    /** The character encoding of local files in ASCII mode. */
    public String getEncoding() {
        return encodingDisk;
    }

    public void setEncoding(String encoding) {
        encodingDisk = encoding;
    }

    /**
     * Returns the same field as getEncoding; setEncoding is the only setter for both.
     */
    protected String getDiskEncoding() {
        return encodingDisk;
    }

    /** The character encoding of the commands, replies and ASCII data on the wire. */
    public String getWireEncoding() {
        return encodingWire;
    }

    public void setWireEncoding(String encoding) {
        encodingWire = encoding;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public PrintStream getDebugStream() {
        return debugStream;
    }

    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    /**
     * Both the switch and the stream are checked on each call, so either can be changed between
     * messages.
     */
    protected void debugPrint(String message) {
        if (debug && debugStream != null)
            debugStream.println(message);
    }

    /** The address sent in PORT commands; null: the control connection's local address. */
    public String getPortAddress() {
        return portAddress;
    }

    public void setPortAddress(String address) {
        portAddress = address;
    }

    public void setTargetFile(String file) {
        targetFile = file;
    }

    public void setTargetPath(String path) {
        targetPath = path;
    }

    /** Stops the running transfer; reset() clears the request. */
    public void interrupt() {
        interrupted = true;
    }

    public boolean interrupted() {
        return interrupted;
    }

    public void reset() {
        interrupted = false;
    }

    public synchronized void addListener(FtpListener listener) {
        listeners.addElement(listener);
    }

    public synchronized void removeListener(FtpListener listener) {
        listeners.removeElement(listener);
    }

    protected boolean hasListeners() {
        return !listeners.isEmpty();
    }

    protected void fireEvent(FtpEvent event) {
        Vector copy;
        // The copy is taken under the lock, so add and remove calls made during dispatch, even
        // from a listener, affect later events but not this loop; the listeners themselves run
        // outside the lock.
        synchronized (this) {
            copy = (Vector) listeners.clone();
        }
        // Each listener gets the same event object, and its accept picks the matching FtpListener
        // method; an exception from one listener ends the loop for the rest.
        for (Enumeration e = copy.elements(); e.hasMoreElements();)
            event.accept((FtpListener) e.nextElement());
    }

    /** Skips the first count bytes of source (the part a resumed upload has sent). */
    protected void skip(InputStream source, long count) throws FtpException {
        try {
            // InputStream.skip may skip fewer bytes than asked, so the loop repeats with the
            // remainder; e.g. count 10000 with skips of 8192 and then 1808 ends at 0.
            while (count > 0) {
                long skipped = source.skip(count);
                // A result of zero or less, as at end of stream, ends the loop with count left
                // over, and no exception is raised for it.
                if (skipped <= 0)
                    break;
                count -= skipped;
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    protected InputStreamReader getInputStreamReader(InputStream in) throws IOException {
        // With no wire encoding set, the reader uses the platform default charset.
        return encodingWire != null ? new InputStreamReader(in, encodingWire) : new InputStreamReader(in);
    }

    /** Deletes the files and folders below dir, then dir itself. */
    protected void deleteDirRecursive(String dir) throws FtpException {
        // The current folder is saved first, so the finally block can return to it whatever
        // happens below.
        String current = getDir();
        setDir(dir);
        try {
            // The path passed is empty, and setDir has just made dir the current folder.
            for (Enumeration e = getDirListing("").elements(); e.hasMoreElements();) {
                FtpFile file = (FtpFile) e.nextElement();
                String name = file.getFilename();
                // The entries for the folder itself and for its parent are skipped, or the
                // recursion would climb out or loop.
                if (name.equals(".") || name.equals(".."))
                    continue;
                // Subfolder names are relative, which works because dir is current here, and each
                // nested call saves and restores its own folder. For a/b/f.txt,
                // deleteDirRecursive("a") enters a, recurses into b, deletes f.txt, returns to a,
                // deletes b, then returns and deletes a.
                if (file.isDirectory())
                    deleteDirRecursive(name);
                else
                    deleteFile(name);
            }
        } finally {
            // The restore runs even when a delete fails, so a failure leaves the caller in its
            // starting folder.
            setDir(current);
        }
        // This runs after the restore, so dir is taken relative to the caller's starting folder;
        // recursive is false because the contents are already gone.
        deleteDir(dir, false);
    }

    public abstract void connect() throws FtpException;

    public abstract void connect(boolean sendLoginCredentials) throws FtpException;

    public abstract void login() throws FtpException;

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract String issueCommand(String cmd) throws FtpException;

    public abstract String issueCommandCheck(String cmd) throws FtpException;

    public abstract void readResponse() throws FtpException;

    public abstract int getResponseCode();

    public abstract String noop() throws FtpException;

    public abstract String getSystemType() throws FtpException;

    public abstract boolean isFeatureSupported(String feature) throws FtpException;

    public abstract Vector getFeatures() throws FtpException;

    public abstract void changePassword(String oldPass, String newPass) throws FtpException;

    public abstract String getDir() throws FtpException;

    public abstract void setDir(String dir) throws FtpException;

    public abstract void dirUp() throws FtpException;

    public abstract void makeDir(String dirName) throws FtpException;

    public abstract void deleteDir(String dirName, boolean recursive) throws FtpException;

    public abstract void deleteFile(String fileName) throws FtpException;

    public abstract void renameFile(String oldName, String newName) throws FtpException;

    public abstract long getFileSize(String fileName) throws FtpException;

    public abstract Date getFileTimeStamp(String fileName) throws FtpException;

    public abstract void setFileTimeStamp(String fileName, Date timeStamp) throws FtpException;

    /**
     * deleteDirRecursive casts each element of the returned Vector to FtpFile.
     */
    public abstract Vector getDirListing(String path) throws FtpException;

    public abstract String getDirListingAsString(String path) throws FtpException;

    public abstract Vector getNameListing(String path) throws FtpException;

    public abstract FtpFile getMachineFileListing(String path) throws FtpException;

    public abstract Vector getMachineDirListing(String path) throws FtpException;

    public abstract void download(OutputStream target, String fileName, long resumePoint) throws FtpException;

    public abstract String upload(InputStream source, String targetFile, boolean appendFile, long startPos,
            long endPos, boolean unique) throws FtpException;

    public abstract String uploadUnique(InputStream source, String targetFile) throws FtpException;

    public abstract InputStream getInputStream(String fileName, long offset) throws FtpException;

    public abstract OutputStream getOutputStream(String fileName, boolean appendFile, long offset)
            throws FtpException;

    public abstract int getTransferMode();

    public abstract void setTransferMode(int transferMode) throws FtpException;

    public abstract boolean isPassive();

    public abstract void setPassive(boolean passive);

    public abstract boolean getConnectBeforeCommand();

    public abstract void setConnectBeforeCommand(boolean beforeCommand);

    public abstract int getDataPort();

    public abstract void setDataPort(int port);

    public abstract int getDataPortStart();

    public abstract void setDataPortStart(int portStart);

    public abstract int getDataPortEnd();

    public abstract void setDataPortEnd(int portEnd);
}
