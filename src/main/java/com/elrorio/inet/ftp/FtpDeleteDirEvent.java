package com.elrorio.inet.ftp;

/**
 * Event triggered whenever the FTP client deletes a directory.
 * <br><br>
 * Use the {@link #getDirectory()} method to retrieve the directory,
 * Use the {@link #getPath()} method to retrieve the remote directory path.
 * <br><br>
 * Events of this type are passed to the {@link FtpListener#deleteDir(FtpDeleteDirEvent)}
 * method.
 *
 * @see FtpListener#deleteDir(FtpDeleteDirEvent)
 */
public class FtpDeleteDirEvent extends FtpEvent {

    private String directory;
    private String path;

    private static String[] labels;

    /**
     * Constructor for an FtpDeleteDir Event.
     * @param source the object on which the Event initially occured.
     * @param directory the directory.
     * @param path Remote directory path
     */
    public FtpDeleteDirEvent(Object source, String directory, String path) {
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
        listener.deleteDir(this);
    }

    /**
     * Returns the directory's path
     * @return the directory's path
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the directory name.
     * @return the directory name
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Returns a String representation of the event
     * @return a String representation of the event
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(labels[0]);
        buffer.append(directory);
        buffer.append(labels[1]);
        buffer.append(path);

        return buffer.toString();
   }

   static {
      labels = new String[]{"".intern(), "".intern()};


   }
}
