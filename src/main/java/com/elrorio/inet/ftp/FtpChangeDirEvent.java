package com.elrorio.inet.ftp;

/**
 * Event triggered whenever the FTP client changes working directory.
 * <br><br>
 * Use the {@link #getDirectory()} method to retrieve the directory.
 * <br><br>
 * Events of this type are passed to the {@link FtpListener#changeDir(FtpChangeDirEvent)}
 * method.
 *
 * @see FtpListener#changeDir(FtpChangeDirEvent)
 *
 */
public class FtpChangeDirEvent extends FtpEvent {

    private String directory;
    private static String prefix;

    /**
     * Constructor for an FtpChangeDir Event.
     * @param source the object on which the Event initially occured.
     * @param directory the directory.
     */
    public FtpChangeDirEvent(Object source, String directory) {
        super(source);
        this.directory = directory;
    }

    /**
     * Accepts an FtpListener; a null listener is ignored.
     * @param listener an FtpListener
     */
    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.changeDir(this);
    }

    /**
     * Returns the current directory.
     * @return the current directory
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Returns a String representation of the event
     * @return a String representation of the event
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(prefix);
        buffer.append(directory);

        return buffer.toString();
   }

   static {
      prefix = "".intern();


   }
}
