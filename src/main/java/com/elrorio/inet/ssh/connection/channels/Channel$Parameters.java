/*
 * Immutable record of the numbers both ends agreed on when a channel opened: the channel type,
 * plus this side's and the peer's channel number, window and packet size. Channel uses the remote
 * window as its starting send credit, the remote packet size as its chunk limit, and half the
 * local window as the point at which it sends a window adjust.
 */
package com.elrorio.inet.ssh.connection.channels;

/**
 * The numbers of an open channel on both sides: channel number, window and
 * maximum packet size (RFC 4254, 5.1).
 */
public class Channel$Parameters {

    private final String type;
    /**
     * Local values are the ones this side advertised in its open or confirmation.
     */
    private final long localNo;
    private final long localWindowSize;
    private final long localPacketSize;
    /**
     * Remote values come from the peer's open or confirmation; remoteNo addresses every message
     * this side sends on the channel.
     */
    private final long remoteNo;
    private final long remoteWindowSize;
    private final long remotePacketSize;

    public Channel$Parameters(String type, long localNo, long localWindowSize, long localPacketSize,
            long remoteNo, long remoteWindowSize, long remotePacketSize) {
        this.type = type;
        this.localNo = localNo;
        this.localWindowSize = localWindowSize;
        this.localPacketSize = localPacketSize;
        this.remoteNo = remoteNo;
        this.remoteWindowSize = remoteWindowSize;
        this.remotePacketSize = remotePacketSize;
    }

    public String getType() {
        return type;
    }

    public long getLocalNo() {
        return localNo;
    }

    public long getLocalWindowSize() {
        return localWindowSize;
    }

    public long getLocalPacketSize() {
        return localPacketSize;
    }

    public long getRemoteNo() {
        return remoteNo;
    }

    public long getRemoteWindowSize() {
        return remoteWindowSize;
    }

    public long getRemotePacketSize() {
        return remotePacketSize;
    }
}
