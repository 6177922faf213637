package com.elrorio.inet.ftp;

import com.elrorio.inet.ftp.common.commands.XcrcCommand;
import com.elrorio.inet.ftp.common.serializers.XcrcCommandSerializer;
import com.elrorio.util.TrialLicense;
import com.elrorio.util.FileTreeEnumerator;
import com.elrorio.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Manages FTP sessions. The class provides methods for connecting to 
 * (and disconnecting from) FTP servers, performing downloads and uploads 
 * of files and directories, and configuring session (and transfer) variables.
 * @see FtpBaseImplementation
 */
public class Ftp {

	private File localDir = null;
	private FtpFileParser fileParser = null;
	private FtpImplementation implementation = null;
	
	public Ftp(FtpImplementation impl) {
		TrialLicense trial = new TrialLicense();
		if (!trial.checkLicense())
			throw new RuntimeException(trial.getLog());
		this.implementation = impl;
		implementation.setFtp(this);
	}
	
	public Ftp() {
		this(new FtpBaseImplementation());
	}
	
	public Ftp(String host, String user, String password, FtpImplementation impl) {
		this(impl);
		impl.setHost(host);
		impl.setUser(user);
		impl.setPassword(password);
	}
	
	public Ftp(String host, String user, String password, int port, FtpImplementation impl) {
		this(host, user, password, impl);
		impl.setPort(port);
	}

	public Ftp(String host, String user, String password, File localDir, 
			FtpImplementation impl) {
		this(host, user, password, impl);
		this.localDir = localDir;
	}
	
	/**
	 * Convenience constructor for creating a new, initialized FTP session
	 * connector. It is functionally equivalent to :-
	 * <p>
	 * <pre>
	 *   Ftp ftp = new Ftp();
	 *   ftp.setHostname(host);
	 *   ftp.setUsername(user);
	 *   ftp.setPassword(password);
	 * </pre>
	 * @param host The host to connect to.
	 * @param user The username for login.
	 * @param password The password for login.
	 */
	public Ftp(String host, String user, String password) {
		this(host, user, password, new FtpBaseImplementation());
	}
	
	/**
	 * Convenience constructor for creating a new, initialized FTP session
	 * connector. It is functionally equivalent to :-
	 * <p>
	 * <pre>
	 *   Ftp ftp = new Ftp();
	 *   ftp.setHostname(host);
	 *   ftp.setPort(port);
	 *   ftp.setUsername(user);
	 *   ftp.setPassword(password);
	 * </pre>
	 * @param host The host to connect to.
	 * @param user The username for login.
	 * @param password The password for login.
	 * @param port The port to use when connecting to 
	 *             the FTP server.
	 */
	public Ftp(String host, String user, String password, int port) {
		this(host, user, password, port, new FtpBaseImplementation());
	}
	
	/**
	 * Convenience constructor for creating a new, initialized FTP session
	 * connector. It sets the host, username and password like 
	 * {@link #Ftp(String, String, String)} and uses the given directory 
	 * as the local directory.
	 * @param host The host to connect to.
	 * @param user The username for login.
	 * @param password The password for login.
	 * @param localDir The local directory to map for incoming/outgoing 
	 *             transfers.
	 */
	public Ftp(String host, String user, String password, File localDir) {
		this(host, user, password, localDir, new FtpBaseImplementation());
	}

	public static final int AUTO = 0;
	public static final int ASCII = 1;
	public static final int BINARY = 2;
	public static final String CURRENT_DIR = "";
	public static final String UP_DIR;
	static {
		String tmp;
		tmp = "";
		char[] blah = tmp.toCharArray();
		for (int i = 0, length = blah.length; i < length; i++) {
			switch (i % 5) {
				case 0:
				blah[i] = (char)(blah[i] ^ 0x003f);
				break;
				case 1:
				blah[i] = (char)(blah[i] ^ 0x0013);
				break;
				case 2:
				blah[i] = (char)(blah[i] ^ 0x0062);
				break;
				case 3:
				blah[i] = (char)(blah[i] ^ 0x003e);
				break;
				default:
				blah[i] = (char)(blah[i] ^ 0x0043);
			}
		}
		UP_DIR = (new String(blah)).intern();
	}
	
	public static void setProxyAuthentication(String username, String password) {
		Properties props = System.getProperties();
		props.put(strings[0], username);
		props.put(strings[3], password);
		System.setProperties(props);
	}
	
	public static void setProxyHost(String host, int port) {
		Properties props = System.getProperties();
		props.put(strings[2], host);
		props.put(strings[1], Integer.toString(port));
		System.setProperties(props);
	}
	
	public static void clearProxySettings() {
		Properties props = System.getProperties();
		props.remove(strings[2]);
		props.remove(strings[1]);
		props.remove(strings[0]);
		props.remove(strings[3]);
		System.setProperties(props);
	}
	
	public synchronized void setAscii() throws FtpException {
		implementation.setTransferMode(ASCII);
	}
	
	public synchronized void setAuto(boolean auto) {
		implementation.setAuto(auto);
	}
	
	public synchronized void setBinary() throws FtpException {
		implementation.setTransferMode(BINARY);
	}
	
  public synchronized void setBlockTransferSize(int size) {
		implementation.setBlockTransferSize(size);
  }
	
	public synchronized int getBlockTransferSize() {
		return implementation.getBlockTransferSize();
  }
  
	public synchronized void setCharacterEncoding(String encoding) {
		implementation.setEncoding(encoding);
	}
	
	public synchronized String getCharacterEncoding() {
		return implementation.getEncoding();
	}
	
	/**
	 * Sets the connect-before-command option of the underlying 
	 * implementation.
	 *
	 * @param  tf                  <code>true</code> or <code>false</code>.
	 */
 	public synchronized void setConnectBeforeCommand(boolean tf) {
	  implementation.setConnectBeforeCommand(tf);
	}
 
	public synchronized boolean getConnectBeforeCommand() {
		return implementation.getConnectBeforeCommand();
	}
	 
	/**
	 * Checks if the connection to the FTP server is still alive.
	 *
	 * @return A boolean to indicate the connection status.
	 */
	public synchronized boolean isConnected() {
		return implementation.isConnected();
	}
	 
	/**
	 * Sets the local port to use for all data connections. 
	 * Errors are printed to the standard error stream.
	 *
	 * @param port The local port.
	 */
	public void setDataPort(int port) {				
		try {
			implementation.setDataPortEnd(port);
			implementation.setDataPortStart(port);
			implementation.setDataPort(port);
		}
		catch (Exception e) { 
			System.err.println(e.getMessage());
		}
	}
	
	public int getDataPort() {
		return implementation.getDataPort();
	}
 
	public synchronized int getDataPortEnd() {
		return implementation.getDataPortEnd();
	}
 
	/**
	 * Sets the range of local ports used for data connections.
	 */
	public synchronized void setDataPortRange(int start, int end) {
		implementation.setDataPortEnd(end);
		implementation.setDataPortStart(start);
	}
 
	public synchronized int getDataPortStart() {
		return implementation.getDataPortStart();
	}
 
	public synchronized void setDebug(boolean debug) {
		implementation.setDebug(debug);
	}
 
	public synchronized boolean getDebug() {
		return implementation.getDebug();
	}
	
	public synchronized void setDebugStream(PrintStream ps) {
		implementation.setDebugStream(ps);
	}
	
	public synchronized PrintStream getDebugStream() {
		return implementation.getDebugStream();
	}
	
	/**
	 * Changes the working directory to given path on the FTP server.
	 *
	 * @param  path
	 * @exception  FtpException  if there is communications error while 
	 *         issuing the command.
	 */
	public synchronized void setDir(String path) throws FtpException {
		implementation.setDir(path);
	}
	
	/**
	 * Gets the working directory on the FTP server.
	 *
	 * @return The current directory on the remote server.
	 *
	 * @exception  FtpException  if there is communications error while 
	 *         issuing the command.
	 */
	public synchronized String getDir() throws FtpException {
		return implementation.getDir();
	}
	
	/**
	 * Returns the contents (metadata) of a directory on the remote server. 
	 *
	 * @param  path                   the remote directory
	 * @return      an enumeration of FtpFiles
	 *
	 * @exception  FtpException  if there is communications error while issuing the command, or 
	 *                                 the path cannot be found on the remote server.
	 */
	public synchronized Enumeration getDirListing(String path)
				throws FtpException {
		return implementation.getDirListing(path).elements();
	}
	
	/**
	 * Returns the contents (metadata) of the current directory on the remote server. 
	 *
	 * @return      an enumeration of FtpFiles
	 *
	 * @exception  FtpException  if there is communications error while issuing the command, or 
	 *                                 the path cannot be found on the remote server.
	 */
	public synchronized Enumeration getDirListing() throws FtpException {
		return getDirListing(CURRENT_DIR);
	}
	
	/**
	 * Returns the contents (metadata) of a directory on the remote server as a string. 
	 *
	 * @param  path                   the remote directory
	 * @return      the listing as a string
	 *
	 * @exception  FtpException  if there is communications error while issuing the command, or 
	 *                                 the path cannot be found on the remote server.
	 */
	public synchronized String getDirListingAsString(String path) throws FtpException {								 
		return implementation.getDirListingAsString(path);
	}
	
	/**
	 * Returns the contents (metadata) of the current working directory on the remote server in string form.
	 *
	 * @return      the listing as a string
	 *
	 * @exception  FtpException  if there is communications error while issuing the command, or 
	 *                                 the path cannot be found on the remote server.
	 */
	public synchronized String getDirListingAsString() throws FtpException {
		return getDirListingAsString(CURRENT_DIR);
	}
	
	/**
	 * Change the working directory to the parent directory of 
	 * the current working directory on the remote server.
	 *
	 * @exception FtpException if there is communications error while issuing the command, or 
	 *                                 the path cannot be found on the remote server.
	 */
	public synchronized void setDirUp() throws FtpException {
		implementation.dirUp();
	}
	
	public boolean isFeatureSupported(String feature) throws FtpException {
		return implementation.isFeatureSupported(feature);
	}
	
	public Enumeration getFeatures() throws FtpException {
		return implementation.getFeatures().elements();
	}
	
	/**
	 * Sets the last-modified timestamp for a file on the remote server.
	 *
	 * @param      path    The remote file.
	 * @param      date    The date to set.
	 * @exception  FtpException  if there is communications error while
	 *         issuing the command.
	 */
	public synchronized void setFileTimestamp(String path, Date date)
				throws FtpException {
		implementation.setFileTimeStamp(path, date);
	}
	
	/**
	 * Returns the last-modified timestamp of a file on the remote server.
	 *
	 * @param      path    The remote file.
	 * @return The last-modified timestamp.
	 * @exception  FtpException  if there is communications error while
	 *         issuing the command.
	 */
	public synchronized Date getFileTimestamp(String path)
				throws FtpException {
		return implementation.getFileTimeStamp(path);
	}
	
	/**
	 * Gets the size of a file on the FTP server.
	 *
	 * @param      path    The remote file.
	 *
	 * @return A long representing the size of the remote file.
	 * @exception  FtpException  if there is communications error while 
	 *         issuing the command.
	 */
	public synchronized long getFilesize(String path) throws FtpException {
		return implementation.getFileSize(path);
	}
	
	/**
	 * Sets the file parser.
	 *
	 * @param     parser any instance of an object that implements the 
	 *						FtpFileParser interface.
	 */
	public synchronized void setFtpFileParser(FtpFileParser parser) {
		this.fileParser = parser;
	}
	
	public FtpFileParser getFtpFileParser() {
		return this.fileParser;
	}
	
	/**
	 * Sets the DNS name or IP address of the FTP server 
	 * that will be connected to.
	 *
	 * @param  host  DNS name or IP Address of the server.
	 * @see          #getHostname
	 */
	public synchronized void setHostname(String host) {
		implementation.setHost(host);
	}
	
	/**
	 * Returns the hostname of the server, if previously set.
	 *
	 * @return     hostname
	 * @see        #setHostname
	 */
	public synchronized String getHostname() {
  	return implementation.getHost();
  }
	
	
	/**
	 * Creates an input stream to download the specified file from the server.
	 *
	 * @param  filename              the file to download
	 * @param  offset                the offset to start at
	 * @return                       InputStream of the file
	 * @exception  FtpException  if there is communications error while opening the
	 *												 stream.
	 */
	public synchronized InputStream getInputStream(String filename, long offset) 
				throws FtpException  {
		return implementation.getInputStream(filename, offset);
 	}
	
	/**
	 * Sets the socket linger value.
	 *
	 */
	public synchronized void setLinger(int value) {
		implementation.setLinger(value);
	}
	
	/**
	 * Returns the socket linger value.
	 *
	 */
	public synchronized int getLinger() {
		return implementation.getLinger();
	}
	
	/**
	 * Sets the local directory that will be used for uploads and downloads 
	 * by this class.
	 *
	 * @param  dir  Directory on the local file system.
	 * @exception  IllegalArgumentException  if dir is not an existing directory.
	 */
	public synchronized void setLocalDir(File dir) {
		if (dir.exists() && dir.isDirectory())
			localDir = dir;
		else
			throw new IllegalArgumentException(strings[10] + dir.toString());
	}
	
	/**
	 * Returns the local directory that this class is currently 
	 * attached to, resolving it first if none is set.
	 *
	 * @see #setLocalDir
	 */
	public synchronized File getLocalDir() {
		if (localDir == null)
			resolveLocalDir();
		return localDir;
	}
	
	/**
	 * Returns the contents of the local "current" directory.
	 */
	public synchronized Enumeration getLocalDirListing() {
		return new FileTreeEnumerator(getLocalDir().toString(), "", false, true, false);
	}
	
	/**
	 * Gets a directory listing in a machine-readable format.
	 *
	 * @param  path  the path to the directory (or a filename).
	 * @return     Enumeration of FtpFile objects.
	 * @exception  FtpException  if there is any communication error with the 
	 *     server, or the function is not supported.
	 */
	public Enumeration getMachineDirListing(String path) throws FtpException {
		return implementation.getMachineDirListing(path).elements();
	}
	
  public FtpFile getMachineFileListing(String path) throws FtpException { 
    return implementation.getMachineFileListing(path);
  }
  
	/**
	 * Returns the FTP transfer mode being used.
	 *
	 * @return     AUTO, ASCII or BINARY
	 */
	public synchronized int getMode() {
		return implementation.getTransferMode();
	}
	
	/**
	 * Gets a listing of the names of the files in a directory.
	 *
	 * @param  path                  the path of the remote directory.
	 * @return                       An Enumeration of file names.
	 * @exception  FtpException  if there is communications error while
	 *         issuing the command.
	 */
	public synchronized Enumeration getNameListing(String path) 
				throws FtpException {
		return implementation.getNameListing(path).elements();
	}
	
	/**
	 * Gets a listing of the names of the files in the current directory.
	 *
	 * @return     An Enumeration of file names.
	 * @exception  FtpException  if there is communications error while
	 *         issuing the command
	 * @see        #getDirListingAsString
	 */
	public synchronized Enumeration getNameListing() throws FtpException {
		return getNameListing(CURRENT_DIR);
	}
	
	/**
	 * Gets an output stream to upload a file to the server.
	 *
	 * @param  filename              the filename on the remote server.
	 * @param  size                  the size of the data.
	 * @param  append                whether to append to the remote file.
	 * @return                       OutputStream for the remote file
	 * @exception  FtpException  if there is communications error while opening the
	 *												 stream.
	 */
	public synchronized OutputStream getOutputStream(String filename, long size, boolean append) 
				throws FtpException{
		return implementation.getOutputStream(filename, append, size);
	}
	
	/**
	 * Sets whether passive mode is used.
	 *
	 */
	public synchronized void setPassive(boolean passive) {
		implementation.setPassive(passive);
	}
	
	/**
	 * Returns the status of passive mode.
	 *
	 */
	public synchronized boolean getPassive() {
		return implementation.isPassive();
	}
 
	/**
	 * Sets the password for logging into the FTP server.
	 *
	 * @param  password  Server-support password.
	 * @see              #getPassword
	 */
	public synchronized void setPassword(String password) {
		implementation.setPassword(password);
	}
	
	/**
	 * Returns the password (if set)
	 *
	 * @return     The password
	 * @see        #setPassword
	 */
	public synchronized String getPassword() {
		return implementation.getPassword();
	}
	 
	/**
	 * Sets the remote port to be used.
	 *
	 * @param  port  Server port
	 * @see              #getPort
	 */
	public synchronized void setPort(int port) {
		implementation.setPort(port);
	}
	
	/**
	 * Returns the remote server port.
	 */
	public synchronized int getPort() {
		return implementation.getPort();
  }
 
	/**
	* Sets the address used for PORT data connections.
	*/
	public void setPortAddress(String address) {
		implementation.setPortAddress(address);
	}
 
	public String getPortAddress() {
		return implementation.getPortAddress();
	}

	/**
	 * Gets the last response code from an FTP transaction.
	 *
	 * @return     Integer value of the response code.
	 */
	public synchronized int getResponseCode() {
		return implementation.getResponseCode();
	}
	
	
	/**
	 * Returns the FTP server's system type identifier.
	 *
	 * @return     System type
	 * @exception  FtpException  if there is communications error while 
	 *         issuing the command.
	 */
	public synchronized String getSystemType() throws FtpException {
		return implementation.getSystemType();
	}
	
	/**
	 * Sets the number of milliseconds to wait for a connection to timeout. 
	 * @param ttl    the amount of time to wait to timeout
	 * @see          #getTimeout
	 */
	public synchronized void setTimeout(int ttl) {
		implementation.setTimeout(ttl);
	}
	
	/**
	 * Returns the number of milliseconds to wait before the connection times out.
	 *
	 * @return     Number of milliseconds to wait.
	 * @see        #setTimeout
	 */
	public synchronized int getTimeout() {
		return implementation.getTimeout();
    }
    
	
	
	/**
	 * Sets the username for logging into the FTP server.
	 *
	 * @param  username  Username
	 * @see             #getUsername
	 */
	public synchronized void setUsername(String username) {
		implementation.setUser(username);
	}
	
	/**
	 * Returns the username (if set)
	 *
	 * @return     The username
	 * @see        #setUsername
	 */
	public synchronized String getUsername() {
		return implementation.getUser();
	}
	
	/**
	 * Sets the character encoding used on the wire.
	 */
	public synchronized void setWireEncoding(String encoding) {
		implementation.setWireEncoding(encoding);
	}
	
	public synchronized String getWireEncoding() {
		return implementation.getWireEncoding();
	}
	
	/**
	 * Adds an FtpListener to the class.
	 *
	 * @param  listener  an instance of an object that implements FtpListener.
	 * @see              #removeFtpListener
	 */
	public synchronized void addFtpListener(FtpListener listener) {
		implementation.addListener(listener);
	}
	
	/**
	 * Changes the password for the user.
	 * @param  oldPassword  the old password.
	 * @param  newPassword  the new password.
	 * @exception  FtpException  if there is communications error while 
	 *         issuing the command.
	 */
	public synchronized void changePassword(String oldPassword, 
				String newPassword) throws FtpException {
		implementation.changePassword(oldPassword, newPassword);
	}
	
	/**
	 * Computes the CRC checksum of the local file and compares it with the checksum of the
	 * file on the ftp server. The file is not transferred.
	 *
	 * @param  f            the local File
 	 * @param  filename     the remote file
	 * @return              true if the crc's match, else false.
	 * @exception  FtpException  if there is a communications error while getting the 
	 * checksum, or the checksum command is not supported by the ftp server.
	 */	
	public synchronized boolean checksum(File f, String filename) throws FtpException {
	        FileInputStream fileInputStream = null;
	        
	        try {
                fileInputStream = new FileInputStream(f);
                return verifyChecksum(fileInputStream, filename);
                
            } catch (IOException ioe) {
                throw new FtpException(ioe.getMessage(), ioe);
                
            } finally {
                FileUtil.closeQuietly(fileInputStream);
            }
	}
	
	/**
	 * Computes the CRC checksum of a byte array and compares it with the checksum of a 
	 * file on the ftp server. The file is not transferred.
	 *
	 * @param  data         the local data
	 * @param  filename     the remote file
	 * @return              true if the crc's match
	 * @exception  FtpException  if there is a communications error while getting the 
	 * checksum, or the checksum command is not supported by the ftp server.
	 */	
	public synchronized boolean checksum(byte[] data, String filename) throws FtpException {
	        return verifyChecksum(new ByteArrayInputStream(data), filename);
	}
	
	/**
	 * Connects to and logins into the remote host. 
	 *
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see              #disconnect
	 */
	public synchronized void connect() throws FtpException {
		implementation.connect();
	}

	/**
	 * Connects to the remote host.
	 *
	 * @param flag    passed on to the implementation.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see              #connect
	 * @see              #disconnect
	 */
	public synchronized void connect(boolean flag) throws FtpException {
		implementation.connect(flag);
	}
	
	/**
	 * Deletes a directory on the server, optionally recursively.
	 *
	 * @param  dirname               remote directory to be deleted.
	 * @param  recursive             whether to delete the contents as well.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #deleteFile
	 */
	public synchronized void deleteDir(String dirname, boolean recursive) throws FtpException {
	  implementation.deleteDir(dirname, recursive);
	}
 
	/**
	 * Deletes a directory on the server.
	 *
	 * @param  dirname               remote directory to be deleted.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #deleteDir
	 * @see #deleteFile
	 */
	public synchronized void deleteDir(String dirname) throws FtpException {
		deleteDir(dirname, false);
	}
 
	/**
	 * Deletes a file from the FTP server.
	 *
	 * @param      filename    File to be deleted
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #deleteDir
	 */
	public synchronized void deleteFile(String filename) throws FtpException {
		implementation.deleteFile(filename);
	}
	
	/**
	 * Disconnects from the server.
	 *
	 * @see          #connect
	 */
	public synchronized void disconnect() {
		implementation.disconnect();
	}
	
	/**
	 * Downloads the specified filename to a given output stream. 
	 *
	 * @param  out      OutputStream for data
	 * @param  filename Filename to download
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see              #getInputStream
	 */
	public synchronized void download(OutputStream out, String filename) 
				throws FtpException {
		implementation.setTargetFile(filename);
		try {
			implementation.download(out, filename, 0L);
		}
		finally {
			implementation.setTargetFile(null);
		}
	}
	
	/**
	 * Downloads the specified remote file into the local directory, 
	 * creating missing parent directories. If the download fails and 
	 * the local file is empty, it is deleted.
	 *
	 * @param  pathname        the local path, relative to the local directory.
	 * @param  targetFilename  the remote file to download.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 */
	public synchronized File download(String pathname, String targetFilename) 
				throws FtpException {
		File f = new File(getLocalDir(), pathname);
		if (!isWithinLocalDir(f))
			throw new FtpException("Path is outside the local directory: " + pathname);
		FtpException failure = null;
		ensureLocalParentDir(f);
		OutputStream os = openOutputStream(f);
		implementation.setTargetPath(f.getAbsolutePath());
		try {
			download(os, targetFilename);
		}
		catch (FtpException e) {
			failure = e;
		}
		finally {
			implementation.setTargetPath(null);
			FileUtil.closeQuietly(os);
		}
		if (failure != null) {
			if (f.length() == 0L)
				f.delete();
			throw failure;
		}
		return f;
	}
 
	/**
	 * Downloads the specified remote file into the local directory 
	 * under the same name.
	 *
	 * @param  pathname  the file to download.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 */
	public synchronized File download(String pathname) throws FtpException {
		return download(pathname, pathname);
	}
	
	/**
	 * Downloads all files in the given remote directory, 
	 * as well as all subdirectories. The filename 
	 * and directory structure will be restored on the local hard disk.
	 *
	 * @param currentdir  The directory to download.
	 * @exception FtpException thrown if there is any error -- note some files 
	 * may have already been downloaded :-
	 */
	public synchronized void downloadDir(String currentdir) throws FtpException {
		String origdir = getDir();
		setDir(currentdir);
		File origlocaldir = getLocalDir();
		try {
			String tmpdir = baseName(currentdir);
			if (!tmpdir.equals(UP_DIR))
				setLocalDir(makeLocalDir(tmpdir));
			
			Enumeration e = getDirListing();
			while (e.hasMoreElements()) {
				if (implementation.interrupted()) break;
				
				FtpFile file = (FtpFile)e.nextElement();
				
				if (!file.isDirectory()) {
					download(file.getFilename());
				}
				else if (!isCurrentOrParent(file)) {
					downloadDir(file.getFilename());
				}
			}
		}
		finally {
			setDir(origdir);
			setLocalDir(origlocaldir);
		}
	}
	
	/**
	 * Downloads all files in the given remote directory, 
	 * as well as all subdirectories. The filename 
	 * and directory structure will be restored on the local hard disk.
	 *
	 * @param currentdir          The directory to download.
	 * @param maxretries          Maximum number of retries.
	 * @param verifyAfterTransfer Determines whether a checksum will be computed after 
	 * each download, if checksumming is available on the server.
	 * @exception FtpException thrown if there is any error -- note some files 
	 * may have already been downloaded :-
	 */
	public synchronized void downloadDir(String currentdir, int maxretries, 
				boolean verifyAfterTransfer) throws FtpException {
		String origdir = getDir();

		setDir(currentdir);
		File origlocaldir = getLocalDir();
		boolean done = false;

		// create a local directory named after the last element of the remote path

		String tmpdir = baseName(currentdir);
		if (!tmpdir.equals(UP_DIR))
			setLocalDir(makeLocalDir(tmpdir));

		
		Vector somefiles = listFilePaths(currentdir);

		// recreate the empty remote directories locally

		Vector emptydirs = listEmptyDirs(currentdir);
		File tdir = new File(currentdir);
		prepLocal(emptydirs, tdir);

		String remotedir = getDir();
		File localdir = getLocalDir();
		File fremotedir = new File(remotedir);
		int tries = 0;
		String remotePath;
		String localPath;
		String filename;
		File sfile;
		while (tries <= maxretries) {
		try {
			while (somefiles.size() > 0) {
				if (implementation.interrupted()) break;

				filename = (String)somefiles.elementAt(0);
				sfile = new File(filename);
				remotePath = FileUtil.getRelativePath(fremotedir, sfile);

				if (remotePath != null && !remotePath.equals("")) {
					setDir(remotePath);
					setLocalDir(makeLocalDir(remotePath));
				}

				download(sfile.getName());
				localPath = getLocalDir() + "" + sfile.getName();

				File dl = new File(localPath);

				if (dl.length() > 0L && verifyAfterTransfer 
						&& isFeatureSupported(strings[7])) {
					if (!checksum(dl, getDir() + sfile.getName()))
						throw new Exception(strings[6]);
				}

				somefiles.remove(0);
			
				setDir(remotedir);
				setLocalDir(localdir);
			}
			done = true;
		}
		catch (Exception e) {
			if (tries >= maxretries) {
				setLocalDir(origlocaldir);
				setDir(origdir);
				throw new FtpException(e.getMessage());
			}
			setDir(remotedir);
			setLocalDir(localdir);			
		}	
		if (done) {
			setDir(origdir);
			setLocalDir(origlocaldir);
			return;
		}	
		tries++;
		}
	}
	
	/**
	 * Requests that the current transfer of a file to or from the FTP 
	 * server be stopped.
	 */
	public void interrupt() {
	  implementation.interrupt();
	}
	
	/**
	 * Returns the interrupted status of the ftp session. 
	 *
	 * @return true if interrupted, else false
	 * @see #interrupt
	 */
	public boolean interrupted() {
		return implementation.interrupted();
	}
	
	/**
	 * Issue an arbitrary command over the control connection.
	 *
	 * @param  cmd          Command string
	 * @return              Servers response to command.
	 * @exception  FtpException  if there is an error while issuing command.
	 */
	public synchronized String issueCommand(String cmd) throws FtpException {
		return implementation.issueCommand(cmd);
	}
	
	public synchronized String issueCommandCheck(String cmd) throws FtpException {
		return implementation.issueCommandCheck(cmd);
	}
	
	/**
	 * Authenticates with the remote server, using the supplied username and password.
	 * @exception  FtpException  if the login fails.
	 */
	public synchronized void login() throws FtpException {
		implementation.login();
	}
	
	/**
	 * Makes a directory on the FTP server.
	 *
	 * @param  dirname               remote directory to be created.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 */
	public synchronized void makeDir(String dirname) throws FtpException {
		implementation.makeDir(dirname);
	}
	
	/**
	 * Recursively makes all directories in a path on the FTP server.
	 *
	 * @param  pathname            remote path to be created.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 */
	public synchronized void makeDirRecursive(String pathname) throws FtpException {
		String currdir = getDir();
		if (pathname.indexOf(currdir) == 0)
			pathname = pathname.substring(currdir.length());
		StringTokenizer st = new StringTokenizer(pathname, "");
		while (st.hasMoreElements()) {
			String sdir = (String)st.nextElement();

			try {
        			setDir(sdir);
			}
			catch (FtpException e) { 
				try {
					makeDir(sdir);
					setDir(sdir);				
				}
				catch (FtpException gle) {
					throw gle;
				}
			}
		}
		setDir(currdir);
	}
	
	/**
	 * Makes a local directory relative to LocalDir
	 *
	 * @param      lfdir      local directory
	 * @return   File of the given directory
	 */
	public synchronized File makeLocalDir(String lfdir)  {
		File fl = new File(getLocalDir(), lfdir);
		if (!isWithinLocalDir(fl))
			throw new IllegalArgumentException("Path is outside the local directory: " + lfdir);
		ensureLocalParentDir(fl);
		if (!fl.exists()) fl.mkdir();
		return fl;
	}
	
	/**
	 * Downloads multiple remote files from the current working 
	 * directory.
	 *
	 * @param      e    file names to download
	 * @exception  FtpException  if there is communications error while
	 *         issuing the command
	 * @see #download
	 */
	public synchronized void mdownload(Enumeration e) throws FtpException {
		while (e.hasMoreElements()) {
			if (implementation.interrupted()) break;

			Object o = e.nextElement();
			String filename = o.toString();
			if (filename == null) continue;
			download(filename);
		}	
	}
	
	public synchronized void mdownload(String pattern) throws FtpException {
		Enumeration e = getDirListing();
		while (e.hasMoreElements()) {
			if (implementation.interrupted()) break;
			
			FtpFile file = (FtpFile)e.nextElement();
			String filename = file.getFilename();
			boolean filematch = false;

			if (file.isDirectory()) continue;
			filematch = matchesFilter(filename, pattern);
			if (filematch) download(filename);
		}	
	}
	
	/**
	 * Uploads multiple local files to the current working 
	 * directory.
	 *
	 * @param e         an Enumeration of file names to upload.
	 * @exception  FtpException  if there is communications error while
	 *         issuing the command
	 * @see #upload
	 */
	public synchronized void mupload(Enumeration e) throws FtpException {
		while (e.hasMoreElements()) {
			if (implementation.interrupted()) break;

			Object o = e.nextElement();
			String filename = (String)o;
			if (filename == null) continue;
			upload(filename);
		}
	}
	
	/**
	 * Uploads the local files matching the given pattern to the current 
	 * working directory.
	 */
	public synchronized void mupload(String pattern) throws FtpException {
		FileTreeEnumerator e
			= new FileTreeEnumerator(getLocalDir().toString(), pattern, false, false, false);
		while (e.hasMoreElements()) {
			if (implementation.interrupted()) break;
			upload((File)e.nextElement());
		}
	}
	
	/**
	 * Issues a NOOP command to the server.
	 * @exception  FtpException  if there is communications error while 
	 *         issuing the command.
	 */
	public synchronized String noop() throws FtpException {
		return implementation.noop();
	}
	
	/**
	 * Reads the next response from the server.
	 */
	public synchronized void readResponse() throws FtpException {
		implementation.readResponse();
	}
 
	/**
	 * Removes a previously added FtpListener.
	 *
	 * @param      listener     Object implementing the FtpListener interface.
	 * @see #addFtpListener
	 */
	public synchronized void removeFtpListener(FtpListener listener) {
		implementation.removeListener(listener);
	}

	/**
	 * Renames filename1 to filename2 on the FTP site.
	 *
	 * @param      filename1             current name of file.
	 * @param      filename2             new name of file.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 */
	public synchronized void renameFile(String filename1, String filename2) throws FtpException {
		implementation.renameFile(filename1, filename2);
	}
	
	/**
	 * Resets the underlying implementation.
	 */
	public void reset() {
		implementation.reset();
	}
	
	public synchronized File resumeDownload(String filename, long offset) 
				throws FtpException {
	        return resumeDownload(filename, filename, offset);
	}
	
	/**
	 * Resumes a download from the FTP server at the given offset. The 
	 * remaining data is downloaded to a temporary file and then written 
	 * into the local file at the offset.
	 *
	 * @param pathname The local file, relative to the local directory.
	 * @param filename The remote file to resume the download for.
	 * @param offset The offset to resume at; 0 performs a full download.
	 * @return The downloaded file
	 */
	public synchronized File resumeDownload(String pathname, String filename, 
				long offset) throws FtpException {
		
		if (offset == 0)
			return download(pathname, filename);
		
		File f = new File(getLocalDir(), pathname);
		File tempFile = new File(System.currentTimeMillis() + strings[9]);				
		FileOutputStream fos = null;
		RandomAccessFile raf = null;
		BufferedInputStream bis = null;
				
		try {
			fos = new FileOutputStream(tempFile);
			implementation.setTargetPath(f.getAbsolutePath());
			implementation.setTargetFile(filename);
			implementation.download(fos, filename, offset);
						
			raf = new RandomAccessFile(f, strings[8]);
			raf.seek(offset);
			bis = new BufferedInputStream(new FileInputStream(tempFile));
			byte[] buf = new byte[8096];
			int len;
			
			while ((len = bis.read(buf)) != -1) {
				raf.write(buf, 0, len);
			}
		}
		catch (IOException ioe) {
			throw new FtpException(ioe.getMessage(), ioe);
		}
		finally {
			implementation.setTargetPath(null);
			implementation.setTargetFile(null);
			FileUtil.closeQuietly(fos);
			FileUtil.closeQuietly(bis);
			FileUtil.closeQuietly(raf);
			tempFile.delete();
		}
		return f;
	}
	
	public synchronized void resumeUpload(File f, long offset)
				throws FtpException {
		resumeUpload(f, f.getName(), offset);
  }
  
	public synchronized void resumeUpload(File f, String appendToFile, 
				long offset) throws FtpException {
		InputStream is = openInputStream(f);
		implementation.setTargetPath(f.getAbsolutePath());
		implementation.setTargetFile(appendToFile);
		try {
			implementation.upload(is, appendToFile, false, offset, f.length(), false);
		}
		finally {
			implementation.setTargetPath(null);
			implementation.setTargetFile(null);
			FileUtil.closeQuietly(is);
		}
	}
	
	public synchronized void resumeUpload(String filename, long offset) 
				throws FtpException {
	        resumeUpload(filename, filename, offset);
	}
	
	public synchronized void resumeUpload(String filename, String appendToFile, 
				long offset) throws FtpException {
	        File file = new File(getLocalDir(), filename);
	        resumeUpload(file, appendToFile, offset);
	}
	
	
	/**
	 * Uploads a local file to the remote server. If the given file is 
	 * not a file, it is uploaded as a directory.
	 * @param f The local file to upload
	 * @param filename The target file on the remote server.
	 * @param verifyAfterTransfer Whether the transfer is verified.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 */
	public synchronized void upload(File f, String filename, boolean verifyAfterTransfer) throws FtpException {
		if (!f.isFile()) {
			uploadDir(f);
			return;
		}
		
		InputStream is = openInputStream(f);
		implementation.setTargetPath(f.getAbsolutePath());
		implementation.setTargetFile(filename);
		try {
			implementation.upload(is, filename, false, 0L, f.length(), false);
		}
		finally {
			implementation.setTargetPath(null);
			implementation.setTargetFile(null);
			FileUtil.closeQuietly(is);
		}
	}

	/**
	 * Takes an InputStream and uploads it to a file on the server.
	 *
	 * @param  is                   InputStream containing data
	 * @param  filename             File to be stored in.
	 * @param  verifyAfterTransfer  Whether the transfer is verified.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 */
	public synchronized void upload(InputStream is, String filename, 
				boolean verifyAfterTransfer) throws FtpException {
		int length = -1;
		implementation.setTargetPath(null);
		implementation.setTargetFile(filename);
		try {
			length = is.available();
		}
		catch (IOException ioe) {}
		try {
			implementation.upload(is, filename, false, 0L, length, false);
		}
		finally {
			implementation.setTargetPath(null);
			implementation.setTargetFile(null);
		}
	}
	
	public synchronized void upload(InputStream is, String filename) 
				throws FtpException {
		upload(is, filename, false);
	}

	/**
	 * Uploads a local file to the remote server with the same filename
	 * as the local file.
	 * @param f The local file to upload
	 * @param verifyAfterTransfer Whether the transfer is verified.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #upload(File,String,boolean)
	 */
	public synchronized void upload(File f, boolean verifyAfterTransfer) throws FtpException {
		upload(f, f.getName(), verifyAfterTransfer);
	}
	
	/**
	 * Uploads a local file to the remote server.
	 * @param f The local file to upload
	 * @param filename The target file on the remote server.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #upload(File,String,boolean)
	 */
	public synchronized void upload(File f, String filename) throws FtpException {
		upload(f, filename, false);
	}
	
	/**
	 * Uploads a local file to the remote server with the same filename as 
	 * the local file.
	 * @param f The local file to upload
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #upload(File,String,boolean)
	 */
	public synchronized void upload(File f) throws FtpException {
		upload(f, false);
	}

	/**
	 * Uploads a file from the local directory to the remote server.
	 * @param filename The filename of a file in the local directory.
	 * @param saveas The target file on the remote server.
	 * @param verifyAfterTransfer Whether the transfer is verified.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #upload(File,String,boolean)
	 * @see #upload(String,String)
	 */
	public synchronized void upload(String filename, String saveas, boolean verifyAfterTransfer) throws FtpException {
		File localfile = new File(getLocalDir(), filename);
		upload(localfile, saveas, verifyAfterTransfer);
	}
	
	/**
	 * Uploads a file from the local directory to the remote server.
	 * @param filename The filename of a file in the local directory.
	 * @param saveas The target file on the remote server.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #upload
	 */
	public synchronized void upload(String filename, String saveas) throws FtpException {
		upload(filename, saveas, false);
	}
	
	/**
	 * Uploads a file from the local directory to the remote server with 
	 * the same filename.
	 * @param filename The filename of a file in the local directory.
	 * @param verifyAfterTransfer Whether the transfer is verified.
	 * @see #upload
	 */
	public synchronized void upload(String filename, boolean verifyAfterTransfer) throws FtpException {
		upload(filename, filename, verifyAfterTransfer);
	}
	
	/**
	 * Copies a local file to the remote server. This method 
	 * is similar to {@link #upload(File)}, except that it 
	 * takes a filename instead of a File object.
	 * @param filename The filename of a file in the local directory.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #upload
	 */
	public synchronized void upload(String filename) throws FtpException {
		upload(filename, false);
	}
	

	/**
	 * Uploads a byte array to the remote server. This method 
	 * is similar to {@link #upload(File)}, except that it 
	 * takes a byte array that will be used as contents instead of a file.
	 * @param data The data to write to the remote server
	 * @param filename The target file on the remote server.
	 * @param verifyAfterTransfer Whether the transfer is verified.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #upload
	 */
	public synchronized void 
			upload(byte[] data, String filename, boolean verifyAfterTransfer) 
				throws FtpException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		implementation.setTargetFile(filename);
		try {
			implementation.upload(bais, filename, false, 0L, data.length, false);
		}
		finally {
			implementation.setTargetFile(null);
			FileUtil.closeQuietly(bais);
		}
	}

	/**
	 * Uploads a byte array to the remote server.
	 * @param data The data to write to the remote server
	 * @param filename The target file on the remote server.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #upload
	 */
	public synchronized void upload(byte[] data, String filename) 
				throws FtpException {
		upload(data, filename, false);
	}

	/**
	 * Uploads a local directory with all its files and subdirectories. 
	 * The directory structure will be created on the remote server.
	 *
	 * @exception FtpException thrown if there is any error -- note some files 
	 * may have already been uploaded :-
	 */
	public synchronized void uploadDir(File currentdir) throws FtpException {
		FtpException failure = null;
		String origremotedir = getDir();

		if (!currentdir.exists())
			throw new FtpException(strings[4] + 
				currentdir.getAbsolutePath() + strings[5]);
		
		// the remote directory may already exist

		try { makeDir(currentdir.getName()); }
		catch (FtpException fte) {}
		setDir(currentdir.getName());

		File origlocaldir = getLocalDir();
		setLocalDir(currentdir);
		try {
			Enumeration e = getLocalDirListing();
			while (e.hasMoreElements()) {
				if (implementation.interrupted()) break;
					
				File file = (File)e.nextElement();				
				if (file.isFile()) {
					upload(file);
				}
				else if (!isCurrentOrParent(file)) {
					uploadDir(file);
				}
			}
		} 
		catch (FtpException ex) {
			failure = ex;
		}
		finally {
			setDir(origremotedir);
			setLocalDir(origlocaldir);
		}
		if (failure != null)
			throw failure;
	}

	/**
	 * Uploads a local directory with all its files and subdirectories. 
	 * The directory structure will be created on the remote server.
	 *
	 * @param currentdir          The directory to upload.
	 * @param maxretries          Maximum number of retries.
	 * @param verifyAfterTransfer Determines whether a checksum will be computed after 
	 * each upload, if checksumming is available on the server.
	 * @exception FtpException thrown if there is any error -- note some files 
	 * may have already been upload :-
	 */
	public synchronized void uploadDir(File currentdir, int maxretries, 
				boolean verifyAfterTransfer) throws FtpException {
		String origremotedir = getDir();

		if (!currentdir.exists())
			throw new FtpException(strings[4] + 
				currentdir.getAbsolutePath() + strings[5]);
		
		boolean done = false;

		// the remote directory may already exist

		try { makeDir(currentdir.getName()); }
		catch (FtpException fte) {}
		setDir(currentdir.getName());

		File localdir = getLocalDir();
		File lfdir = currentdir;
		setLocalDir(currentdir);
		
		Vector somefiles = FileUtil.listPaths(lfdir);
		String remotedir = getDir();
		
		// create the empty local directories on the server

		Vector emptydirs = FileUtil.listEmptyDirs(lfdir);
		makeFilesAndDirs(emptydirs, lfdir);
		
		int tries = 0;
		String remotePath;
		String filename;
		File sfile;
		while (tries <= maxretries) {
		try {
			while (somefiles.size() > 0) {
				if (implementation.interrupted()) break;
					
				filename = (String)somefiles.elementAt(0);
				sfile = new File(filename);

				remotePath = FileUtil.getRelativePath(lfdir, sfile);

				if (remotePath != null && !remotePath.equals(CURRENT_DIR))
					ensureRemoteDir(remotePath);

				if (sfile.isFile()) {
					upload(sfile);
					if (sfile.length() > 0L && verifyAfterTransfer 
							&& isFeatureSupported(strings[7])) {
						if (!checksum(sfile, getDir() + sfile.getName()))
							throw new Exception(strings[6]);
					}
				}
				somefiles.remove(filename);
				setDir(remotedir);
			}
			done = true;
		}
		catch (Exception e) {
			if (tries >= maxretries) {
				setLocalDir(localdir);
				setDir(origremotedir);
				throw new FtpException(e.getMessage());
			}
			else setDir(remotedir);
		}
		if (done) {
			setDir(origremotedir);
			setLocalDir(localdir);
			return;
		}
			tries++;
		}
	}

	/**
	 * Uploads a local file to the remote server under a unique name.
	 *
	 * @param filename Local file to upload
	 * @return Name of the remote file on the server
	 * @exception  FtpException  if there is communications error while
	 *         issuing the command
	 * @see #upload
	 */
	public synchronized String uploadUnique(String filename) 
				throws FtpException {
		return uploadUnique(new File(filename));
	}
	
	public synchronized String uploadUnique(File f) throws FtpException {
		InputStream is = openInputStream(f);
		return uploadUnique(is, f.getName());
	}
	
	/**
	 * Takes an InputStream and uploads it to a file with a unique name on the server.
	 *
	 * @param  is                   InputStream containing data
	 * @param  filename             File to be stored in.
	 * @exception  FtpException  if there is an error while issuing any required
	 *         commands.
	 * @see #uploadUnique(String)
	 * @see #uploadUnique(File)
	 */
	public synchronized String uploadUnique(InputStream is, String filename)
				throws FtpException {
		implementation.setTargetFile(filename);
		try {
			return implementation.uploadUnique(is, filename);
		}
		finally { 
			FileUtil.closeQuietly(is);
			implementation.setTargetFile(null);
		}
	}

	private static boolean isCurrentOrParent(FtpFile ftpFile) {
		boolean skip = true;
		String name = ftpFile.getFilename();
		skip = name.equals(CURRENT_DIR);
		if (!skip)
			skip = name.equals(UP_DIR);
		return skip;
	}

	private static boolean isCurrentOrParent(File file) {
		boolean skip = true;
		String name = file.getName();
		skip = name.equals(CURRENT_DIR);
		if (!skip)
			skip = name.equals(UP_DIR);
		return skip;
	}

	// returns the last element of a path, ignoring a trailing separator
	private static String baseName(String pathname) {
		pathname = pathname.trim();
		if (pathname.equals("")) return pathname;
		if (pathname.equals("")) return pathname;
		
		if (pathname.endsWith("") || pathname.endsWith(""))
			pathname = pathname.substring(0, pathname.length() - 1);
		
		if (pathname.indexOf("") != -1)
			return pathname.substring(pathname.lastIndexOf("") + 1);
		if (pathname.indexOf("") != -1)
			return pathname.substring(pathname.lastIndexOf("") + 1);
		
		return pathname;
	}

	private static InputStream openInputStream(File file)
				throws FtpException {
		try {
			return new FileInputStream(file);
		}
		catch (FileNotFoundException fnfe) {
			throw new FtpException(fnfe.getMessage(), fnfe);
		}
	}
	
	private boolean isEmptyDir(FtpFile file) throws FtpException {
		String currdir = getDir();
		setDir(file.getFilename());
		boolean skip = true;
		boolean ufound = true; 
		for (Enumeration el = getDirListing(); el.hasMoreElements();) {
			file = (FtpFile)el.nextElement();
			skip = isCurrentOrParent(file);
			if (skip) continue;
			ufound = false;
			break;
		}
		setDir(currdir);
		return ufound;
	}
	
	private static OutputStream openOutputStream(File file) throws FtpException {
		try {
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	// returns the remote paths of the empty subdirectories

	private Vector listEmptyDirs(String currentdir) throws FtpException {
		Vector nodes = new Vector();
		FtpFile file = null;
		Enumeration e = getDirListing();

		if (!currentdir.endsWith("") && !currentdir.endsWith(""))
			currentdir = currentdir + "";
		while (e.hasMoreElements()) {
			file = (FtpFile)e.nextElement();
			if (!(file.isDirectory())) continue;
			if (isCurrentOrParent(file)) continue;
			if (isEmptyDir(file)) {
				nodes.add(currentdir + file.getFilename());
				continue;
			}
			String origdir = getDir();
			setDir(file.getFilename());
			nodes.addAll(listEmptyDirs(currentdir + file.getFilename()));
			setDir(origdir);
		}
	return nodes;
	}

	// returns the remote paths of all files below the current directory

	private Vector listFilePaths(String currentdir) throws FtpException {
		Enumeration e = getDirListing();
  		FtpFile file = null;
		Vector nodes = new Vector();
		String s = getDir();
		if (!s.endsWith("") && !s.endsWith(""))
			s = s + "";
                while (e.hasMoreElements()) {
			file = (FtpFile)e.nextElement();
			if (file.isDirectory()) {
				if (isCurrentOrParent(file)) continue;
				String origdir = getDir();
				setDir(file.getFilename());
				nodes.addAll(listFilePaths(s));
				setDir(origdir);
				continue;
			}
			nodes.add(s + file.getFilename());
		}
	return nodes;
	}

	// creates the local directories for the given remote paths
	private void prepLocal(Vector paths, File path) throws FtpException {
		try {
			for (Enumeration e = paths.elements(); e.hasMoreElements();) {
				String pathname = (String)e.nextElement();
				File f = new File(pathname);
				String dirname = FileUtil.getRelativePath(path, f, false);
				if (dirname == null) continue;
				if (dirname.equals("")) continue;
				makeLocalDir(dirname);
			}
		}
		catch (IOException ioe) {
			throw new FtpException(ioe.getMessage());
		}
	}
	
	// creates the remote directories for the given local paths
	private void makeFilesAndDirs(Vector vt, File path) throws FtpException {
		try {
			String currdir = getDir();

			if (!currdir.endsWith("") && !currdir.endsWith(""))
				currdir = currdir + "";
			for (Enumeration e = vt.elements(); e.hasMoreElements();) {
				String pathname = (String)e.nextElement();
				File f = new File(pathname);
				String dirname = FileUtil.getRelativePath(path, f, false);
				ensureRemoteDir(dirname);
				setDir(currdir);
			}
		}
		catch (IOException ioe) {
			throw new FtpException(ioe.getMessage());
		}
	}

	// creates each element of the path on the server and changes into it
	private void ensureRemoteDir(String pathname) throws FtpException {
		File dir = new File(pathname);
		String pd = dir.getParent();
		if (pd != null)
			ensureRemoteDir(dir.getParent());
		String bdir = dir.getName();
		try {
			boolean skip = true;
			skip = bdir == null;
			if (!skip)
				skip = bdir.equals("");
			if (!skip) 
				makeDir(bdir);
		}
		catch (FtpException eh) { }
		setDir(bdir);
	}
	
	private static boolean matchesFilter(String filename, String pattern) {
		if (pattern.equals("")) return true;
		if (filename.equals(pattern)) return true;
		if (pattern.startsWith("") && filename.endsWith(pattern.substring(1)))
			return true;
		if (!pattern.endsWith("")) return false;
		return filename.startsWith(pattern.substring(0, pattern.lastIndexOf("")));
	}

	private String computeCrc(InputStream is) throws FtpException {
		try {
			CRCComputer cc = new CRCComputer();
			return Long.toHexString(cc.compute(is, is.available()));
		}
		catch (Exception io) {
			throw new FtpException(io.getMessage(), io);
		}
	}
	
	private String getRemoteChecksum(String filename)
				throws FtpException {
		XcrcCommandSerializer xcs = new XcrcCommandSerializer();
		XcrcCommand xc = new XcrcCommand(filename, null, null);
		String crcinfo = xcs.serialize(xc);
		String inf;
		try {
			inf = issueCommandCheck(crcinfo);
		} 
		catch (FtpException wle) {
			String msg = wle.getMessage();
			int oidx = crcinfo.indexOf(" ");
			String crcinfo2 = crcinfo.substring(oidx + 1, crcinfo.length());
			// retry once in another form when the argument contains a space
			if (!msg.startsWith(""))
				throw wle;
			if (crcinfo2.indexOf(" ") == -1)
				throw wle;
			String szmsg = crcinfo.substring(0, oidx + 1) + 
				"" + 
				crcinfo.substring(oidx + 1, crcinfo.length()) + 
				"";
			inf = issueCommandCheck(szmsg);
		}
		StringTokenizer sti = new StringTokenizer(inf);
		sti.nextToken();
		return sti.nextToken();
	}
	
	private boolean verifyChecksum(InputStream is, String filename)
				throws FtpException  {
		try {
			String localCrc = computeCrc(is);
			String remoteCrc = getRemoteChecksum(filename);
			return localCrc.equalsIgnoreCase(remoteCrc);
		}
		catch (Exception e) {
			throw new FtpException(e.getMessage(), e);
		}
	}	
		
	private void ensureLocalParentDir(File f) {
		String parent = f.getParent();
		File pfile = new File(parent);
		if (!pfile.exists()) {
			ensureLocalParentDir(pfile);
			pfile.mkdir();
		}
	}

	// checks that the given file resolves to a location inside the local directory
	private boolean isWithinLocalDir(File f) {
		try {
			String base = getLocalDir().getCanonicalPath();
			String path = f.getCanonicalPath();
			if (path.equals(base)) return true;
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return path.startsWith(base);
		}
		catch (IOException ioe) {
			return false;
		}
	}

	private void resolveLocalDir() {
		synchronized (this) {
			File f = new File("");
			String path = "";
			try { path = f.getCanonicalPath().replace('\\', '/'); } 
			catch (IOException ioe) {}
			localDir = new File(path);
		}
	}
	
	private static final String[] strings = new String[] {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), 
		decode(""), decode(""), decode(""), decode(""), decode("")
	};

	// reverses the XOR masking of the stored strings
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0, length = chars.length; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
				key = 0x003f;
				break;
				case 1:
				key = 0x0013;
				break;
				case 2:
				key = 0x0062;
				break;
				case 3:
				key = 0x003e;
				break;
				default:
				key = 0x0043;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return (new String(chars)).intern();
	}
}
