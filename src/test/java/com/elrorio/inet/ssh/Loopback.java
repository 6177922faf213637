package com.elrorio.inet.ssh;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Connected loopback socket pairs for the SSH tests; close() closes every socket made.
 */
public class Loopback implements AutoCloseable {

    private final java.util.List<Socket> sockets = new java.util.ArrayList<>();

    /** [0] the client end, [1] the server end */
    public Socket[] pair() throws IOException {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            sockets.add(client);
            sockets.add(listener.accept());
            return new Socket[] {client, sockets.get(sockets.size() - 1)};
        }
    }

    public void close() throws IOException {
        for (Socket socket : sockets)
            socket.close();
    }
}
