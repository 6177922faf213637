/*
 * Carries one channel's data both ways with flow control. Incoming messages enter through handle:
 * data is appended to a buffer that the input stream drains, window adjusts add send credit that
 * the output stream spends, and EOF, close and request replies wake whichever thread waits on
 * them. Three monitors are used: the receive buffer, windowLock for send credit and closing, and
 * the channel itself for request replies. close notifies all three, so no reader, writer or
 * requester stays blocked.
 */
package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Connection;
import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.Dispatcher;
import com.elrorio.inet.ssh.connection.messages.ChannelMessage;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelWindowAdjust;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.ByteStreamBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An open channel (RFC 4254, 5): its data as streams, within the windows
 * both sides grant; EOF and close. The dispatcher, where a subclass sets
 * one, sees the channel's messages first.
 */
public class Channel {

    public static boolean flowFlag;

    protected final Channel$Parameters parameters;
    protected final Connection connection;
    /**
     * Optional; when set, handle offers each message to it first and skips the built-in handling
     * when it returns true.
     */
    protected Dispatcher dispatcher;

    private final ByteStreamBuffer received = new ByteStreamBuffer();
    private final Object windowLock = new Object();
    /**
     * Bytes the peer still lets this side send; guarded by windowLock, reduced for each write
     * chunk and raised by window adjusts.
     */
    private long remoteWindow;
    /**
     * Bytes the application has read since the last window adjust was sent; guarded by the
     * received monitor.
     */
    private long consumed;
    private boolean eofReceived;
    private boolean eofSent;
    private boolean closed;
    /**
     * Reply to the request that sendRequest is waiting on; guarded by this channel's monitor.
     */
    private Message requestReply;

    private final InputStream input = new InputStream() {
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masking keeps bytes 0x80 to 0xff as 128 to 255, so only -1 means end of stream.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            int n;
            long adjust = 0;
            synchronized (received) {
                // Blocks until data arrives or EOF is set; close sets eofReceived through
                // endInput, so a closed channel also ends the wait.
                while (received.available() == 0 && !eofReceived)
                    waitOn(received);
                // Data already buffered is still read after EOF; -1 comes back only once the
                // buffer is empty.
                if (received.available() == 0)
                    return -1;
                n = received.read(b, off, len);
                consumed += n;
                // Window credit is returned in batches: e.g. with a 65535-byte local window, reads
                // are counted until they reach 32767 bytes, and then one adjust returns all of
                // them; nothing is returned after close.
                if (consumed >= parameters.getLocalWindowSize() / 2 && !closed) {
                    adjust = consumed;
                    consumed = 0;
                }
            }
            // Sent after leaving the buffer's monitor, so the send does not hold up threads
            // delivering data.
            if (adjust > 0)
                sendMessage(new SshMsgChannelWindowAdjust(getRemoteNo(), adjust));
            return n;
        }

        public int available() {
            return received.available();
        }

        public void close() {
            Channel.this.close();
        }
    };

    private final OutputStream output = new OutputStream() {
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                int n;
                synchronized (windowLock) {
                    // Blocks while the peer grants no window; close wakes the wait, and the check
                    // below then throws.
                    while (remoteWindow == 0 && !closed)
                        waitOn(windowLock);
                    if (closed || eofSent)
                        throw new ConnectionException("channel closed");
                    // Each chunk is limited by what is left to write, the window and the peer's
                    // packet size; e.g. writing 100000 bytes with window 65535 and packet size
                    // 32768 sends 32768 bytes, then 32767, and then waits for an adjust.
                    n = (int) Math.min(len, Math.min(remoteWindow, parameters.getRemotePacketSize()));
                    remoteWindow -= n;
                }
                // A fresh array for each message, since the caller may reuse b after write
                // returns.
                byte[] data = new byte[n];
                System.arraycopy(b, off, data, 0, n);
                sendMessage(new SshMsgChannelData(getRemoteNo(), data));
                off += n;
                len -= n;
            }
        }

        /** Sends EOF: the peer reads no more from this side. */
        public void close() throws IOException {
            // Only the first close sends EOF; after that, writes throw.
            synchronized (windowLock) {
                if (eofSent || closed)
                    return;
                eofSent = true;
            }
            sendMessage(new SshMsgChannelEof(getRemoteNo()));
        }
    };

    public Channel(Channel$Parameters parameters, Connection connection) {
        this.parameters = parameters;
        this.connection = connection;
        remoteWindow = parameters.getRemoteWindowSize();
    }

    /**
     * Turns an interrupt into InterruptedIOException so the stream methods keep their IOException
     * signatures; the caller must hold the monitor of lock.
     */
    private static void waitOn(Object lock) throws InterruptedIOException {
        try {
            lock.wait();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    public long getLocalNo() {
        return parameters.getLocalNo();
    }

    public long getRemoteNo() {
        return parameters.getRemoteNo();
    }

    public Connection getConnection() {
        return connection;
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void sendMessage(Message message) throws IOException {
        connection.sendMessage(message);
    }

    /** Sends a request that wants a reply (RFC 4254, 5.4) and waits for it; true on SSH_MSG_CHANNEL_SUCCESS. */
    protected synchronized boolean sendRequest(String requestType, byte[] data) throws IOException {
        // Cleared first, so a reply left over from an earlier request is not taken as this one's;
        // because the method is synchronized, a channel has at most one request in flight.
        requestReply = null;
        sendMessage(new SshMsgChannelRequest(getRemoteNo(), requestType, true, data));
        while (requestReply == null && !closed)
            waitOn(this);
        // If the channel closes before a reply arrives, requestReply stays null and the result is
        // false.
        return requestReply instanceof SshMsgChannelSuccess;
    }

    /** A message the connection received for this channel. */
    public void handle(ChannelMessage message) {
        try {
            if (dispatcher != null && dispatcher.dispatch(message))
                return;
            if (message instanceof SshMsgChannelData) {
                synchronized (received) {
                    received.write(((SshMsgChannelData) message).getData());
                    received.notifyAll();
                }
            } else if (message instanceof SshMsgChannelWindowAdjust) {
                synchronized (windowLock) {
                    remoteWindow += ((SshMsgChannelWindowAdjust) message).getBytesToAdd();
                    windowLock.notifyAll();
                }
            } else if (message instanceof SshMsgChannelEof) {
                endInput();
            } else if (message instanceof SshMsgChannelClose) {
                close();
            } else if (message instanceof SshMsgChannelRequest) {
                // Channel requests that no dispatcher took are refused whenever the peer wants a
                // reply.
                if (((SshMsgChannelRequest) message).wantReply())
                    sendMessage(new SshMsgChannelFailure(getRemoteNo()));
            } else if (message instanceof SshMsgChannelSuccess || message instanceof SshMsgChannelFailure) {
                synchronized (this) {
                    requestReply = message;
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // Any failure to send while handling a message closes the channel.
            close();
        }
    }

    private void endInput() {
        synchronized (received) {
            eofReceived = true;
            received.notifyAll();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Sends SSH_MSG_CHANNEL_CLOSE once and ends both streams. */
    public void close() {
        // closed is guarded by windowLock, so only the first caller sets it and goes on to notify
        // and send CLOSE.
        synchronized (windowLock) {
            if (closed)
                return;
            closed = true;
            windowLock.notifyAll();
        }
        // Wakes readers, then requesters; writers were woken above.
        endInput();
        synchronized (this) {
            notifyAll();
        }
        // The channel is removed from the connection before CLOSE is sent.
        connection.removeChannel(this);
        try {
            // A failure to send CLOSE is ignored; the channel counts as closed either way.
            sendMessage(new SshMsgChannelClose(getRemoteNo()));
        } catch (IOException e) {
        }
    }
}
