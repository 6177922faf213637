/*
 * Callbacks for FTP session events: each event's accept calls the one matching method here, as
 * FtpListingEvent.accept calls listing and FtpProgressEvent.accept calls progress, so an
 * implementation must supply all fourteen methods even when it needs only a few.
 */
package com.elrorio.inet.ftp;

import java.util.EventListener;

/**
 * Receives the events of an FTP session.
 *
 * @see Ftp#addFtpListener
 */
public interface FtpListener extends EventListener {

    void connected(FtpConnectedEvent event);

    void disconnected(FtpDisconnectedEvent event);

    void connectionLost(FtpConnectionLostEvent event);

    void commandSent(FtpCommandEvent event);

    void responseReceived(FtpResponseEvent event);

    void changeDir(FtpChangeDirEvent event);

    void createDir(FtpCreateDirEvent event);

    void deleteDir(FtpDeleteDirEvent event);

    void deleteFile(FtpDeleteFileEvent event);

    void renameFile(FtpRenameFileEvent event);

    void listing(FtpListingEvent event);

    void download(FtpDownloadEvent event);

    void upload(FtpUploadEvent event);

    void progress(FtpProgressEvent event);
}
