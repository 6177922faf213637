package com.elrorio.inet.ftp;

/**
 * Event triggered whenever the FTP client deletes a file.
 * <br><br>
 * Use the {@link #getFile()} method to retrieve the file name, and method 
 * {@link #getPath()} to retrieve the remote path. 
 * <br><br>
 * Events of this type are passed to the {@link FtpListener#deleteFile(FtpDeleteFileEvent)}
 * method.
 *
 * @see FtpListener#deleteFile(FtpDeleteFileEvent)
 *
 */
public class FtpDeleteFileEvent extends FtpEvent {
	
	private String file;
	private String path;
	
	private static String[] labels;
	
	/**
	 * Constructor for an FtpDeleteFile Event.
	 * @param source the object on which the Event initially occured.
	 * @param file the name of the file deleted from the FTP server.
	 * @param path the directory path where the file is deleted.
	 */
   public FtpDeleteFileEvent(Object source, String file, String path) {
		super(source);
		this.file = file;
		this.path = path;
	}

	/**
	 * Returns the directory path where the file is deleted.
	 * @return the directory path where the file is deleted.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Accepts an FtpListener; a null listener is ignored.
	 * @param listener an FtpListener
	 */
	public void accept(FtpListener listener) {
		if (listener == null) {
			return;
		}
		listener.deleteFile(this);
	}

	/**
	 * Returns the name of the file deleted from the FTP server.
	 * @return the name of the file deleted from the FTP server.
	 */
	public String getFile() {
		return file;
	}

	/**
	 * Returns a String representation of the event
	 * @return a String representation of the event
	 */
	public String toString() {
        StringBuffer buffer = new StringBuffer(labels[0]);
        buffer.append(file);
        buffer.append(labels[1]);
        buffer.append(path);

        return buffer.toString();
	}

	static {
		labels = new String[]{"".intern(), "".intern()};

	}
}
