package com.elrorio.inet.ftp;

/**
 * Event triggered as a transfer goes on: the file, its local path, the
 * direction (0 upload, 1 download), the bytes done so far and the file
 * size (-1 when unknown).
 */
public class FtpProgressEvent extends FtpEvent {

    private String filename;
    private String path;
    private int mode;
    private long bytes;
    private long fileSize;

    public FtpProgressEvent(Object source, String filename, String path, int mode, long bytes, long fileSize) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.mode = mode;
        this.bytes = bytes;
        this.fileSize = fileSize;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public int getMode() {
        return mode;
    }

    public long getBytes() {
        return bytes;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.progress(this);
    }
}
