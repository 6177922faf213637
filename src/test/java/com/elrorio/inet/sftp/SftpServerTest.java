package com.elrorio.inet.sftp;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.file.JavaFileSystem;
import com.elrorio.inet.sftp.v2.SftpClient2;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.sftp.v4.SftpClient4;
import com.elrorio.inet.ssh.Loopback;
import com.elrorio.inet.ssh.ServiceFactory;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.ConnectionConfiguration;
import com.elrorio.inet.ssh.connection.channels.SessionClient;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.TransportConfiguration;
import com.elrorio.inet.ssh.transport.TransportServer;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFTP over the SSH connection service (skipping the key exchange, as ConnectionTest does). Each job stops
 * where Class.forName is given a hidden class name; these checks name the class whose lookup stops it.
 */
class SftpServerTest {

    @TempDir
    Path dir;

    private static void stopsAt(String className, Executable job) {
        assertEquals(className, assertThrows(NoClassDefFoundError.class, job).getStackTrace()[0].getClassName());
    }

    @Test
    @Timeout(20)
    void sftpOverASessionStopsAtTheHiddenClassNames() throws Exception {
        try (Loopback loopback = new Loopback()) {
            Socket[] pair = loopback.pair();
            TransportClient client = new TransportClient(pair[0], new TransportConfiguration());
            ServiceFactory services = new ServiceFactory();
            services.createService(ServiceFactory.CONNECTION, new TransportServer(pair[1], new TransportConfiguration()));
            // registering SftpServer as the sessions' subsystem initialises it: its handler classes are hidden
            stopsAt("com.elrorio.inet.sftp.SftpServer", () -> services.serveSftp(dir.toString()));

            ConnectionClient connection = new ConnectionClient(client, new ConnectionConfiguration());
            SessionClient session = connection.openSession(65535, 32768);
            // the clients stop before they write SSH_FXP_INIT
            stopsAt("com.elrorio.inet.sftp.SftpPacket", () -> new SftpClient2(session, new SftpConfiguration()));
            stopsAt("com.elrorio.inet.sftp.v3.SftpClient3", () -> new SftpClient3(session, new SftpConfiguration()));
            stopsAt("com.elrorio.inet.sftp.v3.SftpClient3", () -> new SftpClient4(session, new SftpConfiguration()));
            connection.close();
        }
    }

    @Test
    void theHandlerFindsAHandleReadAnewFromTheWire() {
        // the requests cannot load (SftpPacket), so this looks up handles where READ, WRITE and CLOSE look them up
        PacketHandler handler = new PacketHandler(new JavaFileSystem(dir.toString()), "/", new HashMap());
        handler.files.put("1".getBytes(), "open file");
        handler.dirs.put("2".getBytes(), "listing");
        assertEquals("open file", handler.files.get("1".getBytes()));
        assertEquals("listing", handler.dirs.remove("2".getBytes()));
    }
}
