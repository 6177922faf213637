package com.elrorio.inet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A connected pair of loopback sockets: the client end and a scripted server end. */
public class Loopback implements AutoCloseable {

    public final Socket client;
    public final Socket server;
    public final BufferedReader received;

    /** Connects, then has the server end send its whole script at once. */
    public Loopback(String script) throws IOException {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            server = listener.accept();
        }
        server.getOutputStream().write(script.getBytes(StandardCharsets.ISO_8859_1));
        received = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.ISO_8859_1));
    }

    public void close() throws IOException {
        client.close();
        server.close();
    }
}
