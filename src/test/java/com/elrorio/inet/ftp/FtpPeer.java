package com.elrorio.inet.ftp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.objenesis.ObjenesisStd;

/**
 * A small FTP server on a loopback port for the tests: it sends its
 * greeting, answers each command line (ended by LF) from its reply table
 * (502 for others), and keeps every byte it received.
 */
public class FtpPeer implements Closeable {

    public final Map<String, String> replies = new HashMap<>();
    private final ServerSocket server;
    private final String greeting;
    private final StringBuffer received = new StringBuffer();

    public FtpPeer(String greeting) throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        this.greeting = greeting;
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
            }
        });
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(greeting.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != -1;) {
                received.append((char) c);
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String word = line.toString().trim().split(" ")[0].toUpperCase();
                out.write((replies.getOrDefault(word, "502 not implemented") + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                line.setLength(0);
            }
        } catch (IOException e) {
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every byte the peer has received, on all its connections. */
    public String received() {
        return received.toString();
    }

    /** The loopback address as a PORT argument without its separators: 127001 for 127.0.0.1. */
    public static String loopbackDigits() {
        StringBuilder digits = new StringBuilder();
        for (byte b : InetAddress.getLoopbackAddress().getAddress())
            digits.append(b & 0xff);
        return digits.toString();
    }

    public void close() throws IOException {
        server.close();
    }

    /**
     * An Ftp (or subclass) wired to impl as Ftp's constructor wires it, made
     * without running the constructor (whose licence check throws).
     */
    public static <T extends Ftp> T wire(Class<T> type, FtpImplementation impl, int port) throws Exception {
        T ftp = new ObjenesisStd().newInstance(type);
        Field field = Ftp.class.getDeclaredField("implementation");
        field.setAccessible(true);
        field.set(ftp, impl);
        impl.setFtp(ftp);
        ftp.setHostname(InetAddress.getLoopbackAddress().getHostAddress());
        ftp.setPort(port);
        ftp.setTimeout(300);
        return ftp;
    }
}
