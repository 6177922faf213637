/*
 * SSH subsystem that serves SFTP over one session. The constructor wraps the session's streams in
 * a packet reader and writer, then starts a daemon thread that runs the whole exchange. That
 * thread does the handshake: it reads the client's init packet, picks a handler from a static
 * version-to-class registry, and replies with the handler's version and the configured extensions.
 * It then loops: read a request, dispatch it to the handler, and send the response tagged with the
 * request's id. Any exception ends the loop with an error log and close.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.SshFxpInit;
import com.elrorio.inet.sftp.packets.SshFxpVersion;
import com.elrorio.inet.ssh.connection.channels.SessionServer;
import com.elrorio.inet.ssh.connection.channels.SubSystem;
import com.elrorio.util.Checks;
import com.elrorio.util.Flags;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SftpServer implements SubSystem {

    public static final String NAME = decodeString(toXorChars(""));

    // log messages and class names, stored masked and decoded once at class load
    private static String[] messages = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };

    /**
     * Shared by all server instances and synchronized because handlers may be added or removed
     * from any thread. Keys are Integer versions and values are handler classes. Changes affect
     * only later handshakes.
     */
    private static final Map handlerRegistry = Collections.synchronizedMap(new HashMap());

    private final SessionServer session;
    private final PacketReader reader;
    private final PacketWriter writer;
    private final JFileSystem fileSystem;
    private final String rootDirectory;
    private final Map versionExtensions;
    private final Flags logger;
    /**
     * volatile so the serving thread sees a close made from another thread.
     */
    private volatile boolean closed = false;
    /**
     * Stays null until the handshake creates a handler.
     */
    private PacketHandler handler = null;

    /**
     * Caches for classes loaded by name, filled on first use.
     */
    static Class handlerClass1;
    static Class handlerClass2;
    static Class handlerClass3;
    static Class handlerClass4;
    static Class fileSystemClass;
    static Class stringClass;
    static Class mapClass;

    public static void addHandler(int version, Class handlerClass) {
        Checks.checkNotNull(handlerClass);
        // Replaces any class already registered for the same version.
        handlerRegistry.put(new Integer(version), handlerClass);
    }

    public static void removeHandler(int version) {
        handlerRegistry.remove(new Integer(version));
    }

    public static boolean conatinsHandler(int version) {
        return handlerRegistry.containsKey(new Integer(version));
    }

    static {
        // Registers handlers for versions 1 to 4 at class load, each loaded by name and cached in
        // its static field.
        Class handler1 = handlerClass1 == null ? loadClass(decodeString(toXorChars("" +
            ""))) : handlerClass1;
        handlerClass1 = handler1;
        addHandler(1, handler1);

        Class handler2 = handlerClass2 == null ? loadClass(decodeString(toXorChars("" +
            ""))) : handlerClass2;
        handlerClass2 = handler2;
        addHandler(2, handler2);

        Class handler3 = handlerClass3 == null ? loadClass(decodeString(toXorChars("" +
            ""))) : handlerClass3;
        handlerClass3 = handler3;
        addHandler(3, handler3);

        Class handler4 = handlerClass4 == null ? loadClass(decodeString(toXorChars("" +
            ""))) : handlerClass4;
        handlerClass4 = handler4;
        addHandler(4, handler4);
    }

    public SftpServer(SessionServer aSession, JFileSystem aFileSystem, String aRootDirectory, Map aVersionExtensions, Flags aLogger) {
        Checks.checkNotNull(aSession);
        Checks.checkNotNull(aFileSystem);
        Checks.checkNotNull(aRootDirectory);
        Checks.checkNotNull(aVersionExtensions);
        Checks.checkNotNull(aLogger);
        session = aSession;
        reader = new PacketReader(session.getInputStream());
        writer = new PacketWriter(session.getOutputStream());
        fileSystem = aFileSystem;
        rootDirectory = aRootDirectory;
        versionExtensions = aVersionExtensions;
        logger = aLogger;
        // Must stay last: all fields are assigned before the thread starts, and Thread.start makes
        // those writes visible to it.
        startReader();
    }

    public String getName() {
        return NAME;
    }

    private void startReader() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                runServer(SftpServer.this);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        if (!SftpPacket.debugMode) {
            if (isClosed()) {
                return;
            }

            // Set before the streams close so the serving loop stops at its next check; a second
            // call returns early.
            closed = true;
            writer.close();
            reader.close();
            // A server closed before the handshake finished has no handler to close.
            if (handler != null) {
                handler.close();
            }
        }
        logger.info(messages[9]);
    }

    public boolean isClosed() {
        return closed;
    }

    private void serveRequests() {
        boolean debugMode = SftpPacket.debugMode;
        logger.info(messages[7]);

        try {
            handshake();

            // Each pass blocks in readRequest. The loop repeats until the server is closed, or
            // runs only once when debugMode is set.
            do {
                if (isClosed()) {
                    return;
                }

                Dispatchable request = readRequest();

                SftpPacket response;
                try {
                    response = handler.dispatch(request);
                } catch (IOException e) {
                    // A handler IOException becomes a status packet built from code 4, so the
                    // client still gets a reply.
                    response = handler.getStatus(4);
                }
                // Copying the request id lets the client match each response to its request.
                response.setId(((SftpPacket) request).getId());
                sendPacket(response);
            } while (!debugMode);

        } catch (Exception e) {
            // Also reached when a received packet is not Dispatchable, through the
            // ClassCastException in readRequest, and when the handshake fails.
            logger.error(messages[8] + e.getClass().getName() + messages[6] + e.getMessage());
            close();
        }
    }

    private void sendPacket(SftpPacket packet) throws SftpException {
        writer.writePacket(packet);
        logger.debug(messages[1] + packet);
    }

    private Dispatchable readRequest() throws SftpException {
        SftpPacket packet = reader.readPacket();
        logger.debug(messages[0] + packet);
        return (Dispatchable)packet;
    }

    private void handshake() throws SftpException {
        // Before the version is agreed, only the init packet is known; the chosen handler
        // registers the rest afterwards.
        reader.registerPacket(SshFxpInit.TYPE, SshFxpInit.class);
        int clientVersion = ((SshFxpInit)readRequest()).getVersion();
        handler = createHandler(clientVersion);
        handler.registerKnownPackets(reader);
        sendPacket(new SshFxpVersion(handler.getVersion(), versionExtensions));
    }

    /**
     * Builds the handler through its public constructor taking a file system, a string and a map,
     * whose parameter classes are loaded by name and cached. The server's file system, root
     * directory and extensions are passed in that order. Any reflective failure becomes an
     * SftpException.
     */
    private PacketHandler createHandler(int clientVersion) throws SftpException {
        boolean debugMode = SftpPacket.debugMode;
        Class handler = findHandlerClass(clientVersion);
        Class fileSystem = fileSystemClass;
        if (!debugMode) {
            if (fileSystem == null) {
                fileSystem = loadClass(messages[3]);
                fileSystemClass = fileSystem;
            } else {
                fileSystem = fileSystemClass;
            }
        }

        Class string = stringClass;
        if (!debugMode) {
            if (string == null) {
                string = loadClass(messages[5]);
                stringClass = string;
            } else {
                string = stringClass;
            }
        }

        Class map = mapClass;
        if (!debugMode) {
            if (map == null) {
                map = loadClass(messages[4]);
                mapClass = map;
            } else {
                map = mapClass;
            }
        }

        Class[] parameterTypes = new Class[] { fileSystem, string, map };
        Object[] args = new Object[] { this.fileSystem, rootDirectory, versionExtensions };

        try {
            return (PacketHandler)handler.getConstructor(parameterTypes).newInstance(args);
        } catch (Exception e) {
            throw new SftpException(e.getMessage());
        }
    }

    /**
     * With versions 1 to 4 registered, a client announcing 6 tries 6, then 5, then gets the
     * version 4 handler. A version of 0 or below skips the loop and fails.
     */
    private Class findHandlerClass(int clientVersion) throws SftpException {
        boolean debugMode = SftpPacket.debugMode;

        // fall back to the highest registered version not above the client's
        while (clientVersion > 0) {
            Class handlerClass = (Class)handlerRegistry.get(new Integer(clientVersion));
            if (!debugMode) {
                if (handlerClass != null) {
                    return handlerClass;
                }

                --clientVersion;
            }
            if (debugMode) {
                break;
            }
        }

        throw new SftpException(messages[2]);
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static void runServer(SftpServer server) {
        server.serveRequests();
    }

    /**
     * Only a one-character input is XORed with 108 here; longer inputs reach decodeString
     * unchanged.
     */
    private static char[] toXorChars(String input) {
        char[] buf = input.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= 108;
        }
        return buf;
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5, then interns the result.
     */
    private static String decodeString(char[] buf) {
        int len = buf.length;
        for(int i = 0; i < len; i++) {
            char mask;
            switch(i % 5) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 73;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 112;
                    break;
                default:
                case 4:
                    mask = 108;
                    break;
            }
            buf[i] ^= mask;
        }
        return new String(buf).intern();
    }

}
