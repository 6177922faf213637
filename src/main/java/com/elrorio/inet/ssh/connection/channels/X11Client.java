/*
 * Channel subclass built from a channel id, a remote number, a remote window size and connection
 * parameters. Its constructor hands the result of the static open step to Channel, then registers
 * itself with the connection.
 */
package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Connection;
import com.elrorio.inet.util.ConnectionParameters;

public class X11Client extends Channel {
    protected static Channel$Parameters open(long channelId, long remoteNo, long remoteWindowSize, ConnectionParameters connectionParameters, Connection connection) {
        return null;
    }

    public X11Client(long channelId, long remoteNo, long remoteWindowSize, ConnectionParameters connectionParameters, Connection connection) {
        super(open(channelId, remoteNo, remoteWindowSize, connectionParameters, connection), connection);
        this.connection.addChannel(this);
    }
}
