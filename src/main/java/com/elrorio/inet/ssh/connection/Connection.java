/*
 * Runs the SSH connection protocol over an authenticated transport. start launches a daemon thread
 * that gives each received message to the subclass's dispatcher until the connection closes or
 * reading fails, then closes everything. requestChannel blocks on the pending map until
 * onOpenReply files the peer's answer, and sendGlobalRequest blocks on globalLock until
 * onGlobalReply sets it. deliver routes channel messages by local number, and queues in early any
 * that arrive between confirmation and addChannel. close wakes every waiter.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.channels.Channel;
import com.elrorio.inet.ssh.connection.messages.ChannelMessage;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelWindowAdjust;
import com.elrorio.inet.ssh.connection.messages.SshMsgGlobalRequest;
import com.elrorio.inet.ssh.connection.messages.SshMsgRequestFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgRequestSuccess;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.Transport;
import com.elrorio.util.Flags;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The connection protocol over an authenticated transport (RFC 4254): a
 * thread reads the messages and hands them to the dispatcher; channels are
 * kept by their local number.
 */
public abstract class Connection {

    protected final Transport transport;
    protected final ConnectionConfiguration configuration;
    protected final Flags logger;
    /**
     * Must be set by the subclass before start, since the reader thread calls it for every
     * message.
     */
    protected Dispatcher dispatcher;

    /**
     * Local channel number (Long) to Channel; its monitor also guards early.
     */
    private final Map channels = new HashMap();
    /**
     * Queues of messages for confirmed channels not yet added, by local number; onOpenReply
     * creates them and addChannel drains them.
     */
    private final Map early = new HashMap();
    /**
     * Open requests awaiting a reply, by local number; a null value means still waiting. Its
     * monitor is both the lock and the wait object.
     */
    private final Map pending = new HashMap();
    private final Map handlers = Collections.synchronizedMap(new HashMap());
    /**
     * Lock and wait object for global request replies; globalReply holds the last one received.
     */
    private final Object globalLock = new Object();
    private Message globalReply;
    /**
     * The next local channel number; it starts at 0.
     */
    private long nextChannelId;
    /**
     * Volatile, so the reader thread and waiting callers see a close without locking.
     */
    private volatile boolean closed;

    protected Connection(Transport transport, ConnectionConfiguration configuration) {
        this.transport = transport;
        this.configuration = configuration;
        logger = configuration.createLogger();
        // Each connection message type is registered so that receiveMessage can parse it once the
        // reader thread runs.
        transport.registerMessage(SshMsgGlobalRequest.TYPE, SshMsgGlobalRequest.class);
        transport.registerMessage(SshMsgRequestSuccess.TYPE, SshMsgRequestSuccess.class);
        transport.registerMessage(SshMsgRequestFailure.TYPE, SshMsgRequestFailure.class);
        transport.registerMessage(SshMsgChannelOpen.TYPE, SshMsgChannelOpen.class);
        transport.registerMessage(SshMsgChannelOpenConfirmation.TYPE, SshMsgChannelOpenConfirmation.class);
        transport.registerMessage(SshMsgChannelOpenFailure.TYPE, SshMsgChannelOpenFailure.class);
        transport.registerMessage(SshMsgChannelWindowAdjust.TYPE, SshMsgChannelWindowAdjust.class);
        transport.registerMessage(SshMsgChannelData.TYPE, SshMsgChannelData.class);
        transport.registerMessage(SshMsgChannelEof.TYPE, SshMsgChannelEof.class);
        transport.registerMessage(SshMsgChannelClose.TYPE, SshMsgChannelClose.class);
        transport.registerMessage(SshMsgChannelRequest.TYPE, SshMsgChannelRequest.class);
        transport.registerMessage(SshMsgChannelSuccess.TYPE, SshMsgChannelSuccess.class);
        transport.registerMessage(SshMsgChannelFailure.TYPE, SshMsgChannelFailure.class);
    }

    public Transport getTransport() {
        return transport;
    }

    public void addChannelHandler(String channelType, ChannelRequestHandler handler) {
        handlers.put(channelType, handler);
    }

    ChannelRequestHandler getChannelHandler(String channelType) {
        return (ChannelRequestHandler) handlers.get(channelType);
    }

    /** Starts the thread that reads and dispatches the messages until the transport ends. */
    protected void start() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Each pass blocks in receiveMessage for one message; a false result from the
                    // dispatcher is only logged.
                    while (!closed)
                        if (!dispatcher.dispatch(transport.receiveMessage()))
                            logger.debug("message not handled");
                } catch (IOException e) {
                    logger.debug(String.valueOf(e));
                } finally {
                    // Any end of the loop, by exception or by closed, closes the connection and
                    // wakes the waiters.
                    close();
                }
            }
        });
        // Daemon, so this thread alone does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Synchronized so concurrent openers get distinct numbers: 0, 1, 2 and so on.
     */
    public synchronized long getNextChannelId() {
        return nextChannelId++;
    }

    public void sendMessage(Message message) throws IOException {
        transport.sendMessage(message);
    }

    /** Sends the open request and waits for its confirmation; OpenFailureException on a failure. */
    public SshMsgChannelOpenConfirmation requestChannel(SshMsgChannelOpen open) throws IOException, ConnectionException {
        // Our sender channel is our local number, and the peer names it as recipient in its reply,
        // so it keys the pending entry.
        Long id = Long.valueOf(open.getSenderChannel());
        synchronized (pending) {
            // Added before sending so a reply that arrives at once finds its key; onOpenReply
            // drops numbers not in pending.
            pending.put(id, null);
        }
        sendMessage(open);
        Message reply;
        synchronized (pending) {
            // Loops because notifyAll also wakes waiters for other numbers; after a close the
            // reply stays null.
            while ((reply = (Message) pending.get(id)) == null && !closed)
                waitOn(pending);
            // Removed whatever the outcome, so finished requests leave nothing behind.
            pending.remove(id);
        }
        if (reply instanceof SshMsgChannelOpenFailure)
            throw new OpenFailureException((SshMsgChannelOpenFailure) reply);
        // Null here means the connection closed before any reply came.
        if (reply == null)
            throw new ConnectionException("connection closed");
        return (SshMsgChannelOpenConfirmation) reply;
    }

    void onOpenReply(ChannelMessage reply) {
        Long id = Long.valueOf(reply.getRecipientChannel());
        synchronized (pending) {
            // Replies for numbers nobody waits on, such as duplicates or ones after the entry was
            // removed, are dropped.
            if (!pending.containsKey(id))
                return;
            // The early queue exists before the waiter wakes, so data sent right after
            // confirmation waits for addChannel. The channels lock is taken inside the pending
            // lock, and no method here takes pending while holding channels.
            if (reply instanceof SshMsgChannelOpenConfirmation)
                synchronized (channels) {
                    early.put(id, new Vector());
                }
            pending.put(id, reply);
            pending.notifyAll();
        }
    }

    /** Sends a global request that wants a reply; returns SSH_MSG_REQUEST_SUCCESS, or null on failure. */
    public SshMsgRequestSuccess sendGlobalRequest(SshMsgGlobalRequest request) throws IOException {
        synchronized (globalLock) {
            // Cleared before sending so an earlier reply is not read as this one's.
            globalReply = null;
            sendMessage(request);
            // wait releases globalLock so onGlobalReply can enter; a close ends the wait with
            // globalReply still null.
            while (globalReply == null && !closed)
                waitOn(globalLock);
            // A failure reply and a close both give null.
            return globalReply instanceof SshMsgRequestSuccess ? (SshMsgRequestSuccess) globalReply : null;
        }
    }

    void onGlobalReply(Message reply) {
        synchronized (globalLock) {
            globalReply = reply;
            globalLock.notifyAll();
        }
    }

    /**
     * The caller must hold the lock's monitor, as every caller here does, or wait throws
     * IllegalMonitorStateException.
     */
    private static void waitOn(Object lock) throws InterruptedIOException {
        try {
            lock.wait();
        } catch (InterruptedException e) {
            // The interrupt becomes InterruptedIOException, so callers deal only with IOException.
            throw new InterruptedIOException();
        }
    }

    /** Messages for a channel that is confirmed but not yet added wait until it is. */
    public void addChannel(Channel channel) {
        Long id = Long.valueOf(channel.getLocalNo());
        synchronized (channels) {
            channels.put(id, channel);
            // Queued messages are handed over in arrival order while the channels lock is held, so
            // deliver cannot put a newer message ahead of them.
            Vector waiting = (Vector) early.remove(id);
            // waiting is null when no confirmation went through requestChannel for this number, so
            // nothing is replayed.
            for (int i = 0; waiting != null && i < waiting.size(); i++)
                channel.handle((ChannelMessage) waiting.elementAt(i));
        }
    }

    public void removeChannel(Channel channel) {
        synchronized (channels) {
            channels.remove(Long.valueOf(channel.getLocalNo()));
        }
    }

    void deliver(ChannelMessage message) {
        Long id = Long.valueOf(message.getRecipientChannel());
        synchronized (channels) {
            Channel channel = (Channel) channels.get(id);
            // An added channel gets the message now, a confirmed but not yet added one gets it
            // queued, and any other number is only logged.
            if (channel != null)
                channel.handle(message);
            else if (early.containsKey(id))
                ((Vector) early.get(id)).addElement(message);
            else
                logger.debug("no channel " + id + " for " + message);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes every channel and the transport. */
    public void close() {
        // A second call returns at once; setting closed also stops the reader loop after its
        // current receive.
        if (closed)
            return;
        closed = true;
        ArrayList open;
        synchronized (channels) {
            // Copied under the lock and closed outside it, so a channel's close can call
            // removeChannel without changing the collection being walked.
            open = new ArrayList(channels.values());
        }
        for (Iterator i = open.iterator(); i.hasNext();)
            ((Channel) i.next()).close();
        transport.close();
        // Wakes blocked requestChannel and sendGlobalRequest callers; they see closed and end
        // their waits.
        synchronized (pending) {
            pending.notifyAll();
        }
        synchronized (globalLock) {
            globalLock.notifyAll();
        }
    }
}
