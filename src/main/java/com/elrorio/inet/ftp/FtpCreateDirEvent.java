package com.elrorio.inet.ftp;

/**
 * Event triggered whenever the FTP client creates a directory.
 * <br><br>
 * Use the {@link #getDirectory()} method to retrieve the directory,
 * Use the {@link #getPath()} method to retrieve the remote directory path.
 * <br><br>
 * Events of this type are passed to the {@link FtpListener#createDir(FtpCreateDirEvent)}
 * method.
 *
 * @see FtpListener#createDir(FtpCreateDirEvent)
 */
public class FtpCreateDirEvent extends FtpEvent {

    private String directory;
    private String path;

    private static String[] labels;

    /**
     * Constructor for an FtpCreateDir Event.
     * @param source the object on which the Event initially occured.
     * @param directory the directory.
     * @param path Remote directory path
     */
    public FtpCreateDirEvent(Object source, String directory, String path) {
        super(source);
        this.directory = directory;
        this.path = path;
    }

    /**
     * Accepts an FtpListener; a null listener is ignored.
     * @param listener an FtpListener
     */
    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.createDir(this);
    }

    /**
     * Returns the current directory.
     * @return the current directory
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Return the remote directory path.
     * @return the remote directory path
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns a String representation of the event
     * @return a String representation of the event
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(labels[1]);
        buffer.append(directory);
        buffer.append(labels[0]);
        buffer.append(path);

        return buffer.toString();
   }

   static {
      labels = new String[]{"".intern(), "".intern()};


   }
}
