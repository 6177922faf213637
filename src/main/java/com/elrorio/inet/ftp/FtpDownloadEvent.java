package com.elrorio.inet.ftp;

/**
 * Event triggered when the FTP client has downloaded a file: its name,
 * the remote directory, the bytes transferred and the time taken (ms).
 */
public class FtpDownloadEvent extends FtpUploadEvent {

    public FtpDownloadEvent(Object source, String filename, String path, long size, long time) {
        super(source, filename, path, size, time);
    }

    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.download(this);
    }
}
