/*
 * Exercises the FTP client against FtpPeer servers on loopback, against proxy objects for the
 * control connection, and against the in-memory Scripted implementation. Every Ftp is built by
 * FtpPeer.wire, so Ftp's constructor never runs and each session has a 300 ms timeout. The peers
 * answer only after a line feed, so several tests show a command going out without a line end and
 * the wait for its reply ending as a lost connection. Further tests cover listener events,
 * directory transfer rollback, CRC checks, FXP ordering, request objects, listing parsers, data
 * port choice and local folder limits.
 */
package com.elrorio.inet.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class FtpTest {

    /**
     * A two-line reply: the "220-" line continues the reply and the "220 " line ends it.
     */
    private static final String GREETING = "220-Welcome\r\n220 ready\r\n";

    /** Records each listener call as "method:event". */
    static <T> T recorder(Class<T> type, List<String> calls) {
        // Each listener method is assumed to take an EventObject as its first argument; because
        // null is returned, only void methods can be recorded.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            calls.add(method.getName() + ":" + ((EventObject) args[0]).getClass().getSimpleName());
            return null;
        }));
    }

    @Test
    @Timeout(10)
    void connectReadsTheGreetingThenStopsAtTheReplyCodeCheck() throws Exception {
        try (FtpPeer peer = new FtpPeer(GREETING)) {
            FtpBaseImplementation impl = new FtpBaseImplementation();
            Ftp ftp = FtpPeer.wire(Ftp.class, impl, peer.port());
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            ftp.addFtpListener(recorder(FtpListener.class, events));

            // the multi-line greeting is read whole; the empty error codes match every reply
            FtpException e = assertThrows(FtpException.class, ftp::connect);
            // The greeting's lines are joined with their line ends removed.
            assertEquals("220-Welcome220 ready", e.getMessage());
            assertEquals("220-Welcome220 ready", impl.getResponse());
            // The code is taken from the reply's leading digits, 220 here.
            assertEquals(220, ftp.getResponseCode());
            // connected is reported before the event for the greeting's reply.
            assertEquals(List.of("connected:FtpConnectedEvent", "responseReceived:FtpResponseEvent"), events);

            // the control connection stays open; disconnect closes it and tells the listeners
            events.clear();
            ftp.disconnect();
            assertTrue(events.contains("disconnected:FtpDisconnectedEvent"), events.toString());
            // After disconnect no command can be sent.
            assertThrows(FtpException.class, () -> ftp.issueCommand("NOOP"));
        }
    }

    @Test
    @Timeout(10)
    void aCommandIsSentWithoutALineEndAndItsReplyNeverComes() throws Exception {
        try (FtpPeer peer = new FtpPeer(GREETING)) {
            // This reply is never sent, because the peer answers only after a line feed and the
            // command arrives without one.
            peer.replies.put("NOOP", "200 ok");
            Ftp ftp = FtpPeer.wire(Ftp.class, new FtpBaseImplementation(), peer.port());
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            // connect fails as in the previous test but leaves the session open; the listener is
            // added afterwards, so only later events are recorded.
            assertThrows(FtpException.class, ftp::connect);
            ftp.addFtpListener(recorder(FtpListener.class, events));

            assertThrows(FtpConnectionLostException.class, () -> ftp.issueCommand("NOOP"));
            // Exactly the four letters arrive, with no CR or LF after them.
            assertEquals("NOOP", peer.received());
            assertEquals(List.of("commandSent:FtpCommandEvent"), events);

            // isConnected sends NOOP's (hidden) word, gets no reply and reports the connection lost
            events.clear();
            assertFalse(ftp.isConnected());
            assertEquals(List.of("commandSent:FtpCommandEvent", "connectionLost:FtpConnectionLostEvent"), events);
        }
    }

    @Test
    @Timeout(20)
    void transfersStopAtTheirFirstCommand() throws Exception {
        try (FtpPeer peer = new FtpPeer(GREETING)) {
            Ftp ftp = FtpPeer.wire(Ftp.class, new FtpBaseImplementation(), peer.port());
            // A Unix listing parser is set before the listing is requested.
            ftp.setFtpFileParser(new UnixParser());
            assertThrows(FtpException.class, ftp::connect);

            // download asks for the size first: only the file name (its argument) arrives
            assertThrows(FtpConnectionLostException.class, () -> ftp.download(new ByteArrayOutputStream(), "a.txt"));
            // The argument alone arrived, and no further command followed it before the failure.
            assertEquals("a.txt", peer.received());

            // the listing's PASV gets no reply, so the session falls back to PORT: a local
            // data port is opened and its address is sent without separators
            assertThrows(FtpConnectionLostException.class, () -> ftp.getDirListing());
            // After the fallback the session stays in active mode for later transfers.
            assertFalse(ftp.getPassive());
            // The received text is the earlier file name followed directly by the loopback address
            // digits of the PORT argument, with nothing between them.
            assertTrue(peer.received().startsWith("a.txt" + FtpPeer.loopbackDigits()), peer.received());

            // upload, now in active mode, sends its PORT argument the same way
            int before = peer.received().length();
            // Only the bytes received after the recorded length are checked, so the earlier
            // commands do not count.
            assertThrows(FtpConnectionLostException.class,
                    () -> ftp.upload(new ByteArrayInputStream(new byte[] {1, 2, 3}), "b.bin"));
            assertTrue(peer.received().substring(before).startsWith(FtpPeer.loopbackDigits()), peer.received());
        }
    }

    @Test
    @Timeout(10)
    void aReplyCutOffByTheServerIsALostConnection() throws Exception {
        // A one-element array, so the proxy's lambda can change the flag.
        boolean[] open = {false};
        // openOutgoing marks the proxy connection open and isOpen reports that flag; the input
        // holds only a one-line greeting, output goes to a discarded buffer, and every other
        // method returns null.
        FtpConnection control = (FtpConnection) Proxy.newProxyInstance(FtpConnection.class.getClassLoader(),
                new Class[] {FtpConnection.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "openOutgoing" -> open[0] = true;
                    case "isOpen" -> open[0];
                    case "getInputStream" -> new ByteArrayInputStream("220 ready\r\n".getBytes());
                    case "getOutputStream" -> new ByteArrayOutputStream();
                    default -> null;
                });
        // A real SocketConnection serves as the data connection; no socket is opened to port 21,
        // because the proxy handles opening the control connection.
        Ftp ftp = FtpPeer.wire(Ftp.class, new FtpBaseImplementation(control, new SocketConnection()), 21);
        // The greeting is read, then connect fails at the reply code check, as it does with the
        // live peers.
        assertThrows(FtpException.class, ftp::connect);
        // the server has closed the connection: no reply is no success
        assertThrows(FtpConnectionLostException.class, () -> ftp.issueCommand("NOOP"));
    }

    /** Answers from memory: the remote tree /r/sub/b.txt; transfers fail, one command may take 300 ms. */
    static class Scripted extends FtpBaseImplementation {
        /**
         * dir is the current remote folder; slow names the one command that is delayed.
         */
        String dir = "/r/", slow;
        final List<String> log = Collections.synchronizedList(new ArrayList<>());

        public String getDir() {
            return dir;
        }

        public void setDir(String d) {
            // An absolute path replaces dir, an empty one keeps it, and a relative one is appended
            // with a slash: "sub" from "/r/" gives "/r/sub/".
            dir = d.startsWith("/") ? d : d.isEmpty() ? dir : dir + d + "/";
        }

        public void makeDir(String d) {
        }

        /**
         * At /r/ the listing is one folder, sub; in any other folder it is one file, b.txt,
         * whatever path is asked for.
         */
        public Vector getDirListing(String path) {
            FtpFile file = new FtpFile("", "", null);
            file.setFilename(dir.equals("/r/") ? "sub" : "b.txt");
            file.setDirectory(dir.equals("/r/"));
            return new Vector(List.of(file));
        }

        /**
         * Every download fails, so any directory download that reaches a file fails there.
         */
        public void download(OutputStream out, String name, long at) throws FtpException {
            throw new FtpException("lost " + name);
        }

        public String upload(InputStream in, String name, boolean append, long from, long to, boolean unique) throws FtpException {
            // The log records whether the upload appended, before the failure is thrown.
            log.add(name + (append ? " appended" : " stored"));
            throw new FtpException("lost " + name);
        }

        public boolean isConnected() {
            return true;
        }

        /**
         * Every command gets the same 227 passive-mode reply, and the log entry is added only
         * after the delay, so its presence shows that the command finished.
         */
        public String issueCommand(String cmd) throws FtpException {
            if (cmd.equals(slow))
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            log.add(cmd);
            return "227 Entering Passive Mode (127,0,0,1,4,1)";
        }
    }

    @Test
    void directoryTransfersGiveBackTheCallersDirectoriesWhenTheLastTryFails(@TempDir Path dir) throws Exception {
        Ftp ftp = FtpPeer.wire(Ftp.class, new Scripted(), 21);
        ftp.setLocalDir(dir.toFile());
        // Scripted's download always fails, so the directory download ends in an exception; both
        // current folders must be the caller's again afterwards.
        assertThrows(FtpException.class, () -> ftp.downloadDir("", 1, false));
        assertEquals("/r/", ftp.getDir());
        assertEquals(dir.toFile(), ftp.getLocalDir());

        // A local tree matching the remote one, with one file to upload in up/sub.
        Files.createDirectories(dir.resolve("up/sub"));
        Files.write(dir.resolve("up/sub/b.txt"), new byte[] {1});
        // Scripted's upload always fails; again both folders must be restored.
        assertThrows(FtpException.class, () -> ftp.uploadDir(dir.resolve("up").toFile(), 1, false));
        assertEquals("/r/", ftp.getDir());
        assertEquals(dir.toFile(), ftp.getLocalDir());
    }

    @Test
    void uploadWithVerifyStoresTheFile() throws Exception {
        Scripted impl = new Scripted();
        Ftp ftp = FtpPeer.wire(Ftp.class, impl, 21);
        assertThrows(FtpException.class, () -> ftp.upload(new byte[] {1}, "x.bin", true));
        // Exactly one entry: the file was stored once and was not appended.
        assertEquals(List.of("x.bin stored"), impl.log);
    }

    @Test
    @Timeout(10)
    void checksumComputesTheLocalCrcAndSendsXcrc() throws Exception {
        // 0xCBF43926 is the standard CRC-32 check value of "123456789", taken over all 9 bytes.
        assertEquals(0xCBF43926L, new CRCComputer().compute(new ByteArrayInputStream("123456789".getBytes()), 9));
        // The length 3 limits the input to "abc", whose CRC-32 is 0x352441C2.
        assertEquals(0x352441C2L, new CRCComputer().compute(new ByteArrayInputStream("abcdef".getBytes()), 3));
        try (FtpPeer peer = new FtpPeer(GREETING)) {
            Ftp ftp = FtpPeer.wire(Ftp.class, new FtpBaseImplementation(), peer.port());
            assertThrows(FtpException.class, ftp::connect);
            // The XCRC command goes out without a line end, so no reply comes and checksum fails.
            assertThrows(FtpException.class, () -> ftp.checksum("123456789".getBytes(), "data.bin"));
            // The command word, a space and the remote name, with nothing after it.
            assertEquals("XCRC data.bin", peer.received());
        }
    }

    @Test
    @Timeout(10)
    void fxpTransferConnectsTheSourceSessionFirst() throws Exception {
        // The two peers have different greetings, so the failure message tells which session was
        // connected first.
        try (FtpPeer source = new FtpPeer("220 source\r\n"); FtpPeer target = new FtpPeer("220 target\r\n")) {
            Ftp from = FtpPeer.wire(Ftp.class, new FtpBaseImplementation(), source.port());
            Ftp to = FtpPeer.wire(Ftp.class, new FtpBaseImplementation(), target.port());
            Fxp fxp = new Fxp();
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            fxp.addFxpListener(recorder(FxpListener.class, events));
            FtpException e = assertThrows(FtpException.class, () -> fxp.transfer(from, to, "a.txt"));
            // The failure carries the source's greeting, so the source was connected first, and
            // the failure stopped the transfer before any FXP event.
            assertEquals("220 source", e.getMessage());
            assertEquals(List.of(), events);
        }

        // the transfer ends when the retrieve has ended too
        Scripted source = new Scripted();
        // The source delays its "a.txt" command by 300 ms.
        source.slow = "a.txt";
        new Fxp().transfer(FtpPeer.wire(Ftp.class, source, 21), FtpPeer.wire(Ftp.class, new Scripted(), 21), "a.txt");
        // The log entry is written only after the delay, so finding it proves the transfer waited
        // for that command.
        assertTrue(source.log.contains("a.txt"), source.log.toString());
    }

    @Test
    void requestsRunThroughAClientProtocolInterpreter() throws Exception {
        List<String> sent = new ArrayList<>();
        String[] reply = new String[1];
        // The interpreter records each command and answers every one with the current reply[0].
        ClientProtocolInterpreter cpi = new ClientProtocolInterpreter() {
            public void sendCommand(String cmd) {
                sent.add(cmd);
            }

            public String receiveReply() {
                return reply[0];
            }
        };
        MLSTRequest mlst = new MLSTRequest();
        // A request without a file name refuses to run.
        assertThrows(IllegalStateException.class, () -> mlst.execute(cpi));
        mlst.setFilename("notes.txt");
        // A multi-line MLST reply whose middle line holds the facts and then the name.
        reply[0] = "250-Listing notes.txt\n type=file;size=12; notes.txt\n250 End";
        mlst.execute(cpi);
        assertEquals("notes.txt", mlst.getFile().getFilename());
        // Only the file name reaches the interpreter; the command word is not part of what was
        // sent.
        assertEquals(List.of("notes.txt"), sent);
        reply[0] = "550 no such file";
        // A 550 reply makes the request fail.
        assertThrows(FtpException.class, () -> mlst.execute(cpi));

        // FEAT: the feature lines end at the first line that starts with the (hidden) end marker
        FeatRequest feat = new FeatRequest();
        reply[0] = "211-Features:\n MDTM\n XCRC\n211 End";
        feat.execute(cpi);
        // No feature line is collected from this reply.
        assertEquals(0, feat.getFeatures().length);
        reply[0] = "500 unknown command";
        // A 500 reply makes FEAT fail.
        assertThrows(FtpException.class, () -> feat.execute(cpi));
    }

    private static List<FtpFile> parse(FtpFileParser parser, String listing) throws Exception {
        // Collects the parser's enumeration of entries into a list, in order.
        return Collections.list(parser.parse(new BufferedReader(new StringReader(listing))));
    }

    @Test
    void parsersReadTheirListingFormats() throws Exception {
        List<FtpFile> unix = parse(new UnixParser(),
                "total 8\ndrwxr-xr-x 2 user group 4096 Mar  5 10:15 pub\n-rw-r--r-- 1 user group 123 Jan 12 2020 a.txt\n");
        // The "total 8" line yields no entry, leaving the two listed files.
        assertEquals(2, unix.size());
        assertTrue(unix.get(0).isDirectory());
        assertFalse(unix.get(1).isDirectory());
        assertEquals("user", unix.get(1).getOwner());

        List<FtpFile> nt = parse(new NTParser(), "03-05-21  10:16AM                  123 read me.txt\n");
        // The NT name keeps its inner space, and the size stays a string.
        assertEquals("read me.txt", nt.get(0).getFilename());
        assertEquals("123", nt.get(0).getFilesize());

        FtpFile ce = parse(new ConnectEnterpriseParser(), "-C--E-----FTP B BANK1 1234 26880 Mar 14 10:03 FILE1.TXT\n").get(0);
        assertEquals("FILE1.TXT", ce.getFilename());
        assertEquals("26880", ce.getFilesize());

        List<FtpFile> vms = parse(new VMSParser(), "Directory USER1:[DATA]\n\n"
                + "ALPHA.TXT;1   1/3   5-MAR-1993 18:09:47 [GRP,OWNER] (RWED,RWED,RE,)\n"
                + "SUB.DIR;1   2/3   12-MAR-2003 10:00:00 [GRP,OWNER] (RWE,RWE,RE,RE)\n"
                + "A_VERY_LONG_NAME.TXT;2\n      4/6   20-FEB-2004 09:10 [OWNER] (RWED,RWED,,)\n\n"
                + "Total of 3 files, 7/12 blocks.\n");
        // The header, the blank lines and the total line are skipped, leaving three entries; the
        // third spans two lines.
        assertEquals(3, vms.size());
        assertEquals("ALPHA.TXT", vms.get(0).getFilename());
        // Sizes are the used block count times 512: 1 block gives 512, and 4 blocks give 2048.
        assertEquals("512", vms.get(0).getFilesize());
        assertEquals("GRP", vms.get(0).getGroup());
        assertEquals("OWNER", vms.get(0).getOwner());
        assertTrue(vms.get(1).isDirectory());
        // The .DIR suffix marks a folder and is dropped from the name, as is the ;1 version.
        assertEquals("SUB", vms.get(1).getFilename());
        assertEquals("A_VERY_LONG_NAME.TXT", vms.get(2).getFilename());
        assertEquals("2048", vms.get(2).getFilesize());
        java.util.TimeZone utc = java.util.TimeZone.getTimeZone("UTC");
        // 5-MAR-1993 18:09:47 read in UTC; the entry without seconds gets zero seconds.
        assertEquals(731354987000L, new VMSParser().getDateTime(vms.get(0), utc, null).getTime());
        assertEquals(1077268200000L, new VMSParser().getDateTime(vms.get(2), utc, null).getTime());

        List<FtpFile> as400 = parse(new AS400Parser(), "QSYS  77824 02/23/00 15:09:55 *DIR   QOPENSYS/\n"
                + "SCOTT     0 05/31/00 14:55:41 *FILE  SCOTT.FILE\n"
                + "                              *MEM   SCOTT.FILE/A.MBR\n"
                + "SCOTT  8192 11/08/23 10:48:16 *STMF  a file.txt\n");
        // The *MEM line has no owner, size or date but still counts as an entry, named by its
        // path.
        assertEquals(4, as400.size());
        // The trailing slash of QOPENSYS/ is dropped, and *DIR marks a folder.
        assertEquals("QOPENSYS", as400.get(0).getFilename());
        assertTrue(as400.get(0).isDirectory());
        assertEquals("SCOTT.FILE/A.MBR", as400.get(2).getFilename());
        assertEquals("a file.txt", as400.get(3).getFilename());
        assertEquals("8192", as400.get(3).getFilesize());
        assertFalse(as400.get(3).isDirectory());
        // 11/08/23 is read as month, day and two-digit year: 8 November 2023, 10:48:16 UTC.
        assertEquals(1699440496000L, new AS400Parser().getDateTime(as400.get(3), utc, null).getTime());

        // MLSD: the name follows the facts; the fact names are hidden, so the facts stay unread
        List<FtpFile> mlsd = parse(new MLSDParser(), "type=dir;modify=20200101120000; pub\ntype=file;size=5; a b.txt\n");
        assertEquals("pub", mlsd.get(0).getFilename());
        assertEquals("a b.txt", mlsd.get(1).getFilename());
        // A line without the facts separator is rejected as malformed.
        assertThrows(java.io.IOException.class, () -> parse(new MLSDParser(), "no-facts\n"));
    }

    @Test
    @Timeout(10)
    void dataConnectionListensOnAFreePortOfTheRange() throws Exception {
        // busy holds the first port of the range, so the connection must pick another one.
        try (ServerSocket busy = new ServerSocket(0)) {
            int first = busy.getLocalPort();
            Ftp ftp = FtpPeer.wire(Ftp.class, new FtpBaseImplementation(), 21);
            ftp.setDataPort(first);
            // setDataPort sets the range start, the range end and the current port to the same
            // value.
            assertEquals(List.of(first, first, first), List.of(ftp.getDataPortStart(), ftp.getDataPortEnd(), ftp.getDataPort()));
            SocketConnection data = new SocketConnection();
            data.prepareIncoming(first, first + 20, 2000);
            int port = data.getServerSocket().getLocalPort();
            // Any free port above first, up to first+20, is acceptable.
            assertTrue(port > first && port <= first + 20, "port " + port);
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
                // Accepts the loopback client that is already connected to the listening port.
                data.openIncoming(2000, -1);
                server.getOutputStream().write("data".getBytes());
                server.shutdownOutput();
                assertEquals("data", new String(data.getInputStream().readAllBytes()));
            }
            // The listening socket is released once the data connection is accepted.
            assertNull(data.getServerSocket());
            data.close();
            assertFalse(data.isOpen());
            // A range made only of the busy port leaves nothing free, so preparing fails.
            assertThrows(FtpException.class, () -> data.prepareIncoming(first, first, 2000));
        }
    }

    @Test
    void localDirectoriesStayInsideTheLocalDir(@TempDir Path dir) throws Exception {
        Ftp ftp = FtpPeer.wire(Ftp.class, new FtpBaseImplementation(), 21);
        ftp.setLocalDir(dir.toFile());
        // Nested folders are created under the local folder in one call.
        File made = ftp.makeLocalDir("a/b");
        assertTrue(made.isDirectory());
        assertEquals(dir.resolve("a/b").toFile().getCanonicalPath(), made.getCanonicalPath());
        // A relative path that climbs out of the local folder is refused.
        assertThrows(IllegalArgumentException.class, () -> ftp.makeLocalDir("../outside"));
        // A local folder that does not exist is refused.
        assertThrows(IllegalArgumentException.class, () -> ftp.setLocalDir(dir.resolve("missing").toFile()));
    }
}
