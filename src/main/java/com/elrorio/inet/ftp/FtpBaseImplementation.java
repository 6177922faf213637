/*
 * Runs an FTP client session over two FtpConnection objects: a control connection for commands and
 * replies, and a separate data connection for file bytes and listings. Commands go out through
 * sendCommand. readResponse stores each reply in the shared response field, which checkResponse,
 * getResponseCode and most public methods then parse. Transfers and listings first call
 * openDataConnection, which sets up passive or active mode and sends the transfer command. They
 * then copy bytes through transferStream or read lines, close the data connection and read the
 * closing reply. connect must run first, because initStreams creates the reader and writer that
 * every command and reply uses.
 */
package com.elrorio.inet.ftp;

import javax.activation.MimeType;
import javax.activation.MimetypesFileTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds one session's state. Most public methods are synchronized on the instance, so one thread's
 * command and reply are not interleaved with another's.
 */
public class FtpBaseImplementation extends FtpImplementation {
    /**
     * openQuote and closeQuote bound the quoted part of a reply in getDir and parsePassiveReply;
     * argSeparator splits the passive reply into its fields.
     */
    private static final String openQuote = "";
    private static final String closeQuote = "";
    private static final String pathSeparator = "";
    private static final String argSeparator = "";
    private static final String blankToken = "";
    /**
     * Assigned in the static initializer. It is appended to every command and every stored reply
     * line, and copyAscii uses it as the wire line ending.
     */
    private static final String lineSeparator;
    /**
     * Shared by all instances and used only by getMachineDirListing, whatever parser login picked
     * for ordinary listings.
     */
    private static final FtpFileParser mlsdParser;

    /**
     * Starts true. openDataConnection sets it to false when the passive request is refused, so
     * later transfers use active mode until setPassive(true) is called.
     */
    private boolean passive = true;
    /**
     * Text of the last reply, with every line of a multi-line reply each ended by lineSeparator;
     * readResponse clears it before reading.
     */
    private String response = "";
    /**
     * login sends strings[22], the same command setTransferMode sends for BINARY, so this starting
     * value matches the server once login has run.
     */
    private int transferMode = Ftp.BINARY;
    private int dataPort = 0;
    /**
     * dataPortStart and dataPortEnd bound the local port range handed to prepareIncoming in active
     * mode; both start at 0.
     */
    private int dataPortStart = 0;
    private int dataPortEnd = 0;
    private FtpConnection controlConnection;
    private FtpConnection dataConnection;
    private BufferedReader responseReader;
    private BufferedWriter commandWriter;
    /**
     * Cleared by connect. It is set at most once per connection, when a passive reply names a host
     * other than the control socket's peer, and is then used for every later passive data
     * connection.
     */
    private String overrideHost;
    /**
     * Cached by connect, setDir and dirUp and reported in events; other commands that change the
     * directory on the server leave it stale.
     */
    private String currentDir;
    /**
     * In passive mode this chooses whether the transfer command is sent before the passive reply
     * is parsed (false) or after parsing and just before the data socket is opened (true).
     */
    private boolean connectBeforeCommand = false;
    /**
     * Table of command texts and messages, filled once by the static initializer; methods refer to
     * entries only by index.
     */
    private static String[] strings;

    public FtpBaseImplementation() {
        // Port 21 is the standard FTP control port. Both connections are SocketConnection
        // instances, which openDataConnection and buildPortArgument cast to.
        port = 21;
        controlConnection = new SocketConnection();
        dataConnection = new SocketConnection();
    }

    /**
     * Callers of this constructor must pass SocketConnection instances. Passive mode casts
     * controlConnection, and active mode casts both connections.
     */
    public FtpBaseImplementation(FtpConnection controlConnection,
            FtpConnection dataConnection) {
        port = 21;
        this.controlConnection = controlConnection;
        this.dataConnection = dataConnection;
    }

    public String getResponse() {
        return response;
    }

    public synchronized void connect() throws FtpException {
        connect(true);
    }

    /**
     * Drops any passive host override and closes an existing session; isConnected sends a command
     * to test it. It then opens the socket, reads the greeting and optionally logs in. A marked
     * greeting makes it read a second reply.
     */
    public synchronized void connect(boolean sendLoginCredentials) throws FtpException {
        overrideHost = null;
        if (isConnected()) {
            disconnect();
        }
        controlConnection.openOutgoing(host, port, timeout, linger);
        fireEvent(new FtpConnectedEvent(this, host));
        // Must run before checkResponse, because readResponse reads from the responseReader
        // created here.
        initStreams();
        checkResponse();
        if (isMarkedResponse())
            checkResponse();
        if (sendLoginCredentials)
            login();
        // A failure to read the directory is swallowed so the connect still succeeds; currentDir
        // then keeps its earlier value.
        try {
           currentDir = getDir();
        } catch (Exception e) {
        }
    }

    /**
     * Sends user and password, picks a listing parser from the system reply if none is set yet,
     * then sends strings[22] to fix the transfer mode.
     */
    public synchronized void login() throws FtpException {
        sendCredentials();
        FtpFileParser parser = ftp.getFtpFileParser();
        if (parser == null) {
            try {
                // Takes the second whitespace token of the reply, so a reply "nnn ABC more" gives
                // systemType "ABC". A one-token reply throws NoSuchElementException, which the
                // catch below handles.
                String system = issueCommandCheck(strings[0]);
                StringTokenizer t = new StringTokenizer(system);
                t.nextToken();
                String systemType = t.nextToken();
                // Compares case-insensitively with four table entries; any other system type, like
                // a failed lookup, falls back to UnixParser.
                if (systemType.equalsIgnoreCase(strings[25]))
                    ftp.setFtpFileParser(new UnixParser());
                else if (systemType.equalsIgnoreCase(strings[26]))
                    ftp.setFtpFileParser(new NTParser());
                else if (systemType.equalsIgnoreCase(strings[24]))
                    ftp.setFtpFileParser(new VMSParser());
                else if (systemType.equalsIgnoreCase(strings[23]))
                    ftp.setFtpFileParser(new AS400Parser());
                else
                    ftp.setFtpFileParser(new UnixParser());
            } catch (Exception ex) {
                // system type could not be read; listings are read as Unix ones
                ftp.setFtpFileParser(new UnixParser());
            }
        }
        sendCheckedCommand(strings[22], false, false);
    }

    /**
     * Closes the data connection first. The disconnected event fires only when the control
     * connection was open, after resetConnection has sent its closing command and closed the
     * socket.
     */
    public synchronized void disconnect() {
        if (dataConnection.isOpen()) {
            dataConnection.close();
        }
        if (controlConnection.isOpen()) {
            resetConnection();
            fireEvent(new FtpDisconnectedEvent(this, host));
        }
    }

    /**
     * Does a real round trip with noop, so calling it sends a command and replaces response. An
     * open socket whose command fails counts as disconnected and fires a connection-lost event.
     */
    public synchronized boolean isConnected() {
        boolean isOpen = controlConnection.isOpen();
        boolean ok = false;
        if (isOpen)
            try {
                noop();
                ok = true;
            } catch (FtpException ftpException) {
            }
        if (isOpen && !ok)
            fireEvent(new FtpConnectionLostEvent(ftp, host));
        return isOpen && ok;
    }

    /**
     * Sends the command and reads its reply without checking for an error reply; a marked reply is
     * followed by a second read, and the last reply is returned.
     */
    public synchronized String issueCommand(String cmd) throws FtpException {
        sendCommand(cmd);
        readResponse();
        if (isMarkedResponse()) {
            readResponse();
        }

        return response;
    }

    /**
     * Like issueCommand, but an error reply to either read throws an FtpException carrying the
     * reply text.
     */
    public synchronized String issueCommandCheck(String cmd) throws FtpException {
        sendCheckedCommand(cmd, true, true);
        if (isMarkedResponse()) {
            checkResponse();
        }

        return response;
    }

    /**
     * Matches whole feature entries, trimmed and ignoring case, so "  Abc " matches an entry
     * "ABC". Any failure to fetch the features gives false.
     */
    public boolean isFeatureSupported(String s) {
        boolean supported = false;
        s = s.trim();
        try {
            Vector features = getFeatures();
            for (int i = 0; i < features.size(); i++) {
                String feature = ((String) features.elementAt(i)).trim();
                supported = s.equalsIgnoreCase(feature);
                if (supported)
                {
                    break;
                }
            }
        } catch (FtpException ftpException) {
        }
        return supported;
    }
    
    /**
     * With an offset, the restart command strings[8]+offset goes through openDataConnection and
     * the store command follows as its own checked command. The caller must close the returned
     * stream, which closes the data connection and reads the closing reply.
     */
    public synchronized OutputStream getOutputStream(String file, boolean appendFile, long offset) throws FtpException {
        if (offset>0){
            openDataConnection(strings[8] + offset, false, true);
            sendCheckedCommand(strings[11] + file, true, true);
        }else {
            openDataConnection((appendFile ? strings[12] : strings[11]) + file, true, true);
        }
        return new DataConnectionOutputStream(dataConnection);
    }
    
    /**
     * Searches the reply captured right after the data connection opened for the name the server
     * chose. With target "up/x.dat" and reply "nnn FILE: x.dat.1" the result is "x.dat.1".
     */
    public synchronized String uploadUnique(InputStream inputStream, String targetFile) throws FtpException {
        String response = upload(inputStream, targetFile, false, 0, 0, true);
        return findMatchingEntry(response, targetFile);
    }

    /**
     * Walks back from the last character until the previous character is '/'. "a/b/c.txt" gives
     * "c.txt", and "name" gives "name" because pos stops at 0. Callers must pass a non-empty path.
     */
    private synchronized String fileNameOf(String path) {
        int pos = path.length() - 1;
        while (pos > 0 && path.charAt(pos - 1) != '/')
            pos--;
        return path.substring(pos, path.length());
    }

    /**
     * Returns the first whitespace-separated token of the response that contains the file-name
     * part of target, or "" when either input is empty or nothing matches.
     */
    private synchronized String findMatchingEntry(String response, String target) {
        String match = "";
        if (!target.equals(match) && !response.equals(match)) {
            String exp = fileNameOf(target);
            StringTokenizer tokenizer = new StringTokenizer(response);
            while (tokenizer.hasMoreElements()) {
                String token = (String) tokenizer.nextElement();
                if (token.indexOf(exp) != -1) {
                    return token;
                }
            }
        }
        return match;
    }

    /**
     * Appends the characters of token to target up to the first CR or LF, so target "ab" with
     * token "cd\r\nx" gives "abcd".
     */
    private synchronized String stripLineEnd(String target, String token) {
        for (int i = 0; i < token.length(); i++)
            if (token.charAt(i) != '\r')
                if (token.charAt(i) != '\n')
                    target = target + token.charAt(i);
                else
                    return target;
            else
                return target;
        return target;
    }

    public synchronized String upload(InputStream source, String targetFile, boolean appendFile, long startPos, long endPos, boolean unique)
            throws FtpException {
        String status = "";
        // Advances source past startPos bytes so the local data lines up with the remote resume
        // point before anything is sent.
        skip(source, startPos);
        if (autoMode)
            autoSelectTransferMode();
        try {
            if (unique) {
                openDataConnection(strings[10] + targetFile, true, true);
                // The unique-store case keeps the reply read at the end of openDataConnection,
                // which uploadUnique later searches for the stored name.
                status = response;
            } else if (startPos > 0) {
                openDataConnection(strings[8] + startPos, false, true);
                sendCheckedCommand(strings[11] + targetFile, true, true);
            } else {
                openDataConnection((appendFile ? strings[12] : strings[11]) + targetFile, true, true);
            }

            OutputStream dataOut = dataConnection.getOutputStream();
            long startTime = System.currentTimeMillis();
            // Mode 0 marks the upload direction for copyAscii. The returned count starts at
            // startPos, so the event's byte total includes the skipped bytes; endPos is used only
            // as the progress total.
            long bytesTransfered = transferStream(source, dataOut, 0, startPos, endPos);
            long diffTime = System.currentTimeMillis() - startTime;
            fireEvent(new FtpUploadEvent(ftp, targetFile, currentDir, bytesTransfered, diffTime));
        } finally {
            // Closing the data socket ends the file for the server, so it must come before the
            // closing reply is read. That reply is read without an error check.
            dataConnection.close();
            if (isMarkedResponse())
                readResponse();
        }
        return status;
    }

    public synchronized InputStream getInputStream(String fileName, long offset) throws FtpException {
        if (offset>0){
            openDataConnection(strings[8] + offset, false, true);
            sendCheckedCommand(strings[9] + fileName, true, false);
        }else {
            openDataConnection(strings[9] + fileName, true, false);
        }
        return new DataConnectionInputStream(dataConnection);
    }
    
    public synchronized void download(OutputStream target, String fileName, long resumePoint) throws FtpException {
        // Stays -1 when the size lookup fails, and is passed on as the total in progress events.
        long fileSize = -1;
        try {
            fileSize = getFileSize(fileName);
        } catch (FtpException e) {
            // Only a size failure whose message starts with strings[31] aborts the download; any
            // other size error is ignored.
            if (e.getMessage().startsWith(strings[31]))
                throw e;
        }

        if (autoMode)
            autoSelectTransferMode();
        try {
            if (resumePoint>0){
                openDataConnection(strings[8] + resumePoint, false, true);
                sendCheckedCommand(strings[9] + fileName, true, false);
            }else {
                openDataConnection(strings[9] + fileName, true, false);
            }
            InputStream fileStream = dataConnection.getInputStream();
            long startTime = System.currentTimeMillis();
            // Mode 1 marks the download direction, so copyAscii converts wire line endings back to
            // local ones.
            long bytesTransfered = transferStream(fileStream, target, 1, resumePoint, fileSize);
            long diffTime = System.currentTimeMillis() - startTime;
            fireEvent(new FtpDownloadEvent(ftp, fileName, currentDir, bytesTransfered, diffTime));
        } finally {
            dataConnection.close();
            // Unlike upload, the closing reply is checked here. An error reply throws from the
            // finally block and replaces any exception raised in the try.
            if (isMarkedResponse())
                checkResponse();
        }
    }

    /**
     * Parses the second token of the reply, so "nnn 1024" gives 1024. A reply with fewer than two
     * tokens throws NoSuchElementException rather than FtpException.
     */
    public synchronized long getFileSize(String fileName) throws FtpException {
        sendCheckedCommand(strings[47] + fileName, false, false);
        StringTokenizer tokenizer = new StringTokenizer(response);
        tokenizer.nextToken();
        String fSize = tokenizer.nextToken();
        try {
            return Long.parseLong(fSize);
        } catch (NumberFormatException ex) {
            throw new FtpException(strings[48] + fSize);
        }
    }

    /**
     * Parses the second reply token with pattern strings[3] in time zone strings[2].
     * setFileTimeStamp formats with the same pattern and zone, so a stamp written there reads back
     * the same.
     */
    public synchronized Date getFileTimeStamp(String fileName)
            throws FtpException {
        sendCheckedCommand(strings[1] + fileName, false, false);
        StringTokenizer tokenizer = new StringTokenizer(response);
        tokenizer.nextToken();
        String timeToken = tokenizer.nextToken();
        SimpleDateFormat dateFormat = new SimpleDateFormat(strings[3]);
        dateFormat.setTimeZone(TimeZone.getTimeZone(strings[2]));
        try {
            return dateFormat.parse(timeToken);
        } catch (ParseException ex) {
            throw new FtpException(strings[7] + timeToken);
        }
    }

    public synchronized void setFileTimeStamp(String fileName, Date timeStamp)
            throws FtpException {
        TimeZone timeZoneGMT = TimeZone.getTimeZone(strings[2]);
        SimpleDateFormat dateFormat = new SimpleDateFormat(strings[3]);
        dateFormat.setTimeZone(timeZoneGMT);
        // The formatted stamp directly follows the command text, then one space and the file name.
        sendCheckedCommand((strings[1] + dateFormat.format(timeStamp))
                        + " " + fileName, false, false);
    }

    public synchronized void deleteFile(String fileName) throws FtpException {
        sendCheckedCommand(strings[30] + fileName, false, false);
        // Each event here fires only after the command succeeds, because sendCheckedCommand throws
        // on an error reply.
        fireEvent(new FtpDeleteFileEvent(this, fileName, currentDir));
    }

    public synchronized void renameFile(String oldName, String newName)
            throws FtpException {
        // A rename takes two commands. An error reply to the first throws before the second is
        // sent.
        sendCheckedCommand(strings[15] + oldName, false, true);
        sendCheckedCommand(strings[14] + newName, false, false);
        fireEvent(new FtpRenameFileEvent(this, oldName, newName, currentDir));
    }

    public synchronized String getDirListingAsString(String path) throws FtpException {
        String command = strings[43];
        // The path is added after one space only when it is non-empty; null and "" both send the
        // bare listing command.
        command = command + ((path == null) ? "" : path.length() > 0 ? " " + path : "");
        StringBuffer buffer = new StringBuffer();

        try {
            openDataConnection(command, true, false);
            InputStreamReader reader = getInputStreamReader(dataConnection.getInputStream());
            BufferedReader cin = new BufferedReader(reader);
            String curLine = null;
            // Each line, including the last, is followed by lineSeparator, so an empty listing
            // returns "".
            while ((curLine = cin.readLine()) != null)
                buffer.append(curLine).append(lineSeparator);
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        } finally {
            dataConnection.close();
            if (isMarkedResponse())
                readResponse();
        }
        return buffer.toString();
    }

    public synchronized Vector getDirListing(String path) throws FtpException {
        String command = strings[43];
        command = command + ((path == null) ? "" : path.length() > 0 ? " " + path : "");
        Vector listing;
        try {
            openDataConnection(command, true, false);
            InputStreamReader reader = getInputStreamReader(dataConnection.getInputStream());
            BufferedReader cin = new BufferedReader(reader);
            // Requires a parser to be set; login sets one, but connect(false) without login does
            // not.
            FtpFileParser parser = ftp.getFtpFileParser();
            listing = new Vector();
            for (Enumeration elements = parser.parse(cin); elements.hasMoreElements();) {
                listing.addElement(elements.nextElement());
            }

            fireEvent(new FtpListingEvent(ftp, listing.elements()));
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        } finally {
            dataConnection.close();
            if (isMarkedResponse())
                readResponse();
        }
        return listing;

    }

    public synchronized FtpFile getMachineFileListing(String path) throws FtpException {
        MLSTRequest mlst = new MLSTRequest();
        mlst.setFilename(path);
        // Delegates the request and its reply handling to MLSTRequest through a protocol
        // interpreter wrapping this session.
        mlst.execute(new FtpProtocolInterpreter(this));
        return mlst.getFile();
    }

    public synchronized Vector getMachineDirListing(String fileName) throws FtpException {
        Vector listing;
        try {
            // The name is appended directly to strings[36]. The reply lines are parsed by the
            // static mlsdParser rather than the session's parser.
            String command = strings[36] + fileName;
            openDataConnection(command, true, false);
            InputStreamReader reader = getInputStreamReader(dataConnection.getInputStream());
            BufferedReader inputReader = new BufferedReader(reader);
            listing = new Vector();
            for (Enumeration elements = mlsdParser.parse(inputReader); elements.hasMoreElements();) {
                listing.addElement(elements.nextElement());
            }

            fireEvent(new FtpListingEvent(ftp, listing.elements()));
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        } finally {
            dataConnection.close();
            if (isMarkedResponse())
                readResponse();
        }

        return listing;
    }

    public synchronized Vector getFeatures() throws FtpException {
        FeatRequest feat = new FeatRequest();
        feat.execute(new FtpProtocolInterpreter(this));
        // Copies the feature array into a new Vector, so callers can change it without affecting
        // the request object.
        Vector listing = new Vector(Arrays.asList(feat.getFeatures()));
        return listing;
    }

    public synchronized Vector getNameListing(String path) throws FtpException {
        String command = strings[42];
        command = command + ((path == null) ? "" : path.length() > 0 ? " " + path : "");
        Vector listing;
        try {
            openDataConnection(command, true, false);
            InputStreamReader reader = getInputStreamReader(dataConnection.getInputStream());
            BufferedReader cin = new BufferedReader(reader);
            listing = new Vector();
            String curLine = null;
            // Keeps each line unparsed, one Vector element per line.
            while ((curLine = cin.readLine()) != null)
                listing.addElement(curLine);
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        } finally {
            dataConnection.close();
            if (isMarkedResponse())
                readResponse();
        }
        return listing;
    }

    public synchronized String getDir() throws FtpException {
        sendCheckedCommand(strings[37], false, false);
        try {
            // Returns the text strictly between the first openQuote and the last closeQuote. A
            // reply lacking them makes substring throw, which is rewrapped with message
            // strings[38].
            return response
                    .substring(response.indexOf(openQuote) + 1,
                            response.lastIndexOf(closeQuote));
        } catch (Exception ex) {
            throw new FtpException(strings[38], ex);
        }
    }

    public synchronized void setDir(String dir) throws FtpException {
        sendCheckedCommand(strings[16] + dir, false, false);
        // Asks the server for the directory instead of trusting the argument, so currentDir holds
        // whatever path the server reports.
        currentDir = getDir();
        fireEvent(new FtpChangeDirEvent(this, currentDir));
    }

    public synchronized void dirUp() throws FtpException {
        sendCheckedCommand(strings[45], false, false);
        currentDir = getDir();
        fireEvent(new FtpChangeDirEvent(this, currentDir));
    }

    public synchronized void makeDir(String dirName) throws FtpException {
        sendCheckedCommand(strings[13] + dirName, false, false);
        fireEvent(new FtpCreateDirEvent(this, dirName, currentDir));
    }

    public synchronized void deleteDir(String dirName, boolean recursive)
            throws FtpException {
        if (recursive) {
            // The recursive case is handled entirely by deleteDirRecursive, and no event is fired
            // here.
            deleteDirRecursive(dirName);
            return;
        }
        sendCheckedCommand(strings[5] + dirName, false, false);
        fireEvent(new FtpDeleteDirEvent(this, dirName, currentDir));
    }

    public synchronized String getSystemType() throws FtpException {
        sendCheckedCommand(strings[0], false, false);
        // Returns everything after the first space, trimmed, so "nnn ABC more" gives "ABC more". A
        // reply without a space makes substring(-1) throw.
        return response.substring(response.indexOf(" ")).trim();
    }

    public synchronized String noop() throws FtpException {
        sendCheckedCommand(strings[4], false, false);
        return response;
    }

    public synchronized int getTransferMode() {
        // AUTO is reported from the autoMode flag rather than from the stored mode.
        if (autoMode)
            return Ftp.AUTO;
        else
            return transferMode;
    }

    public synchronized void setTransferMode(int transferMode)
            throws FtpException {
        // AUTO is stored without sending anything. ASCII and BINARY send their command only when
        // the stored mode differs, and a failed command throws before the field is updated.
        switch (transferMode) {
        case Ftp.AUTO:
            break;

        case Ftp.ASCII:
            if (this.transferMode == Ftp.ASCII)
                break;
            sendCheckedCommand(strings[50], false, false);
            break;

        case Ftp.BINARY:
            if (this.transferMode == Ftp.BINARY)
                break;
            sendCheckedCommand(strings[22], false, false);
            break;

        default:
            throw new FtpException(strings[49] + transferMode);
        }
        this.transferMode = transferMode;
    }

    private synchronized void autoSelectTransferMode() throws FtpException {
        // Looks up the content type of the inherited targetFile name. The primary type is compared
        // with strings[35]: a match switches to ASCII, and anything else switches to BINARY unless
        // already set. Any failure, including one from setTransferMode, is rewrapped with message
        // strings[34].
        MimetypesFileTypeMap discover = new MimetypesFileTypeMap();
        String mimeType = discover.getContentType(targetFile);
        try {
            MimeType type = new MimeType(mimeType);
            boolean asciiType = type.getPrimaryType().equals(strings[35]);
            if (asciiType && transferMode == Ftp.BINARY) {
                setTransferMode(Ftp.ASCII);
                return;
            }
            if (asciiType)
                return;
            if (transferMode != Ftp.BINARY)
                setTransferMode(Ftp.BINARY);
        } catch (Exception ex) {
            throw new FtpException(strings[34], ex);
        }
    }

    public synchronized boolean isPassive() {
        return passive;
    }

    public synchronized void setPassive(boolean pasv) {
        passive = pasv;
    }

    public synchronized int getResponseCode() {
        try {
            // Reads the first three characters as the reply code, so "550 No" gives 550. A shorter
            // or non-numeric reply gives -1 instead of throwing.
            return Integer.parseInt(response.substring(0, 3));
        } catch (Exception ex) {
            return -1;
        }
    }

    public synchronized int getDataPort() {
        return dataPort;
    }

    public synchronized void setConnectBeforeCommand(boolean beforeCommand) {
        connectBeforeCommand = beforeCommand;
    }

    public synchronized boolean getConnectBeforeCommand() {
        return connectBeforeCommand;
    }

    public synchronized void setDataPort(int port) {
        dataPort = port;
    }

    /* Data Port Range Implementation*/
    public synchronized int getDataPortStart() {
        return dataPortStart;
    }

    public synchronized int getDataPortEnd() {
        return dataPortEnd;
    }

    public synchronized void setDataPortStart(int portStart) {
        // Each bound is checked against the current other bound. With the defaults 0 and 0, the
        // end must be raised first: setDataPortEnd(5100) then setDataPortStart(5000) works, while
        // the reverse order throws because 5000 > 0.
        if (portStart > dataPortEnd)
        {
            throw new IllegalArgumentException(strings[44]);
        }else {
            dataPortStart = portStart;
        }
    }

    public synchronized void setDataPortEnd(int portEnd) {
        // Rejects an end below the current start, so to lower both bounds the start must be
        // lowered first.
        if (portEnd < dataPortStart)
        {
            throw new IllegalArgumentException(strings[17]);
        }else {
            dataPortEnd = portEnd;
        }
    }

    private synchronized void sendCredentials() throws FtpException {
        // An error reply to the user command throws. A 230 reply, the FTP code for a completed
        // login, skips the password step, and a null password also stops here.
        sendCheckedCommand(strings[41] + user,false, true);
        int responseCode;
        try {
            responseCode = getResponseCode();
        } catch (Exception ex) {
            throw new FtpException(strings[39] + response);
        }
        if (responseCode == 230)
            return;
        if (password == null)
            return;
        sendCheckedCommand(strings[40] + password, false,true);
    }

    public synchronized void changePassword(String oldPass, String newPass)
            throws FtpException {
        // Old and new passwords go out in a single command, joined by strings[28].
        sendCheckedCommand(strings[29] + oldPass + strings[28] + "" + newPass + "",
                         false,false);
    }

    private void resetConnection() {
        try {
            // The closing command is best effort; any failure is ignored so the socket still
            // closes. Nulling the streams means only a new connect, through initStreams, can issue
            // commands again.
            sendCheckedCommand(strings[27], false, false);
        } catch (Exception ex) {
        }
        controlConnection.close();
        responseReader = null;
        commandWriter = null;
    }

    public void sendCommand(String cmd) throws FtpException {
        ensureConnected();
        // The command event fires before the write, so listeners see commands even when the write
        // then fails.
        fireEvent(new FtpCommandEvent(ftp, cmd));
        try {
            commandWriter.write(cmd + lineSeparator);
            // The writer is buffered, so without this flush the command would not reach the server
            // before the reply is awaited.
            commandWriter.flush();
            // keep the password out of the debug output
            debugPrint(cmd.startsWith(strings[40]) ? strings[40] + "*****" : cmd);
        } catch (IOException ex) {
            // A failed write is reported as a lost connection, not as an ordinary command error.
            throw new FtpConnectionLostException(ex.getMessage(), ex);
        }
    }

    private void sendCheckedCommand(String cmd, boolean issueDataReady, boolean issueConfirmMsg)
            throws FtpException {
        // Sends the command and reads exactly one reply, which checkResponse turns into an
        // FtpException if it is an error reply.
        sendCommand(cmd);
        checkResponse();
    }

    private void checkResponse() throws FtpException {
        readResponse();
        if (isErrorResponse())
            throw new FtpException(response);
    }

    public void readResponse() throws FtpException {
        // Cleared first so that a failed read leaves no stale reply for later parsing.
        response = "";
        StringBuffer buffer = new StringBuffer();
        String line = null;
        try {
            line = responseReader.readLine();
            // skip blank lines before the reply
            for (boolean exit = line == null || !line.trim().equals(""); !exit; exit = line == null || !line.equals("")) {
                line = responseReader.readLine();
            }
            debugPrint(line);

            // End of stream before any reply line means the server closed the control connection.
            // It is reported as a lost connection by the catch below.
            if (line == null)
                throw new EOFException(strings[32]);
            buffer.append(line).append(lineSeparator);
            // A dash as the fourth character starts a multi-line reply. The rest is read up to the
            // line carrying the same code followed by a space.
            if (isMultiLineResponse(line))
                readMultiLineResponse(buffer);
        } catch (IOException ex) {
            throw new FtpConnectionLostException(ex.getMessage(), ex);
        }
        response = buffer.toString();
        fireEvent(new FtpResponseEvent(ftp, response));
    }

    private void initStreams() throws FtpException {
        try {
            InputStream in = controlConnection.getInputStream();
            OutputStream out = controlConnection.getOutputStream();
            // Uses the encodingWire charset for both directions when set, else the platform
            // default. An unknown charset name becomes an FtpException.
            if (encodingWire != null) {
                responseReader = new BufferedReader(new InputStreamReader(in, encodingWire));
                commandWriter = new BufferedWriter(new OutputStreamWriter(out, encodingWire));
            } else {
                responseReader = new BufferedReader(new InputStreamReader(in));
                commandWriter = new BufferedWriter(new OutputStreamWriter(out));
            }

        } catch (UnsupportedEncodingException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    private long transferStream(InputStream source, OutputStream target, int mode, long startAt, long fileSize) throws FtpException {
        BufferedInputStream bis = new BufferedInputStream(source);
        BufferedOutputStream bos = new BufferedOutputStream(target);

        try {
            // Only BINARY uses the raw copy. ASCII and a stored AUTO both go through the
            // line-ending and charset conversion.
            return transferMode == Ftp.BINARY ? copyBinary(bis, bos, mode, startAt, fileSize) : copyAscii(bis, bos, mode, startAt, fileSize);
        } catch (IOException ioe) {
            throw new FtpException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Returns startAt plus the bytes copied: with startAt 100 and reads of 4096 and 10 bytes, the
     * result is 4206. Each block is flushed before the progress event, so the reported count
     * matches what was written. When interrupted, the block just read is dropped.
     */
    private long copyBinary(BufferedInputStream source, BufferedOutputStream target, int mode, long startAt, long fileSize) throws IOException {
        long bytesTransfer = startAt;
        byte bytes[] = new byte[blockSize];
        int read = 0;
        while ((read = source.read(bytes)) != -1) {
            if (interrupted)
                break;
            target.write(bytes, 0, read);
            target.flush();
            bytesTransfer += read;
            if (hasListeners())
                fireEvent(new FtpProgressEvent(ftp, targetFile, targetPath, mode, bytesTransfer, fileSize));
        }
        return bytesTransfer;
    }

    /**
     * Translates line endings, reading the local separator from the system property strings[46].
     * Mode 0 (upload) replaces local separators with lineSeparator and mode 1 does the reverse.
     * Every other byte is converted between disk and wire charsets. The returned count is of
     * output bytes, starting at startAt.
     */
    private long copyAscii(BufferedInputStream source, BufferedOutputStream target, int mode, long startAt, long fileSize)
            throws IOException, FtpException {
        long br = startAt;
        String propertyValue = System.getProperties().getProperty(strings[46]);
        byte propertyBytes[] = propertyValue.getBytes();
        byte lineSep[] = FtpBaseImplementation.lineSeparator.getBytes();
        byte byteSeq[] = null;
        byte fileSep[] = null;
        if (mode == 0) {
            fileSep = propertyBytes;
            byteSeq = lineSep;
        } else {
            fileSep = lineSep;
            byteSeq = propertyBytes;
        }
        int currentInput = -1;
        int patternPos = 0;
        long tar = br + blockSize;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while ((currentInput = source.read()) != -1) {
            if (interrupted)
                break;
            // patternPos counts how many leading bytes of the separator have matched so far. Only
            // a complete match writes the replacement sequence.
            if (currentInput == fileSep[patternPos]) {
                patternPos++;
                if (patternPos == fileSep.length) {
                    bytes.write(byteSeq);
                    br += byteSeq.length;
                    patternPos = 0;
                }
            } else {
                int output = 0;
                // On a mismatch, the partly matched bytes are written unchanged. With a separator
                // AB, input A A B writes the first A, restarts the match on the second A and then
                // replaces AB.
                if (patternPos > 0) {
                    bytes.write(fileSep, 0, patternPos);
                    br += patternPos;
                    patternPos = 0;
                    if (currentInput == fileSep[0]) {
                        patternPos = 1;
                        continue;
                    }
                }
                if (mode == 0) {
                    output = convertByte(currentInput, getDiskEncoding(), getWireEncoding());
                } else {
                    output = convertByte(currentInput, getWireEncoding(), getDiskEncoding());
                }
                bytes.write(output);
                br++;
            }
            // Output is gathered in memory and written once br reaches the threshold tar, which
            // sits one block past the last write.
            if (br < tar)
                continue;
            target.write(bytes.toByteArray());
            target.flush();
            bytes.reset();
            if (hasListeners()) {
                fireEvent(new FtpProgressEvent(ftp, targetFile, targetPath, mode, br, fileSize));
                tar = br + blockSize;
            }
        }
        // A separator cut off by end of input is written unchanged, so no input bytes are lost.
        bytes.write(fileSep, 0, patternPos);
        br += patternPos;
        byte buf[] = bytes.toByteArray();
        if (buf != null && buf.length > 0) {
            target.write(buf);
            bytes.reset();
        }
        target.flush();
        // A final progress event fires even without listeners, carrying the total output count.
        fireEvent(new FtpProgressEvent(ftp, targetFile, targetPath, mode, br, fileSize));
        return br;
    }

    public InputStream getDataInputStream() throws FtpException {
        return dataConnection.getInputStream();
    }

    public void openDataConnection(String cmd, boolean issueDataReady, boolean issueConfirmMsg)
            throws FtpException {
        // In passive mode, a refused passive request turns passive off and retries in active mode.
        // The check after the recursive call then returns, so no passive code runs for that call.
        if (passive) {
            try {
                sendCheckedCommand(strings[20], false, false);
            } catch (FtpException e) {
                passive = false;
                openDataConnection(cmd, issueDataReady,issueConfirmMsg);
            }

            if (!passive)
                return;
            if (!connectBeforeCommand)
                sendCommand(cmd);
            // response still holds the passive reply here, because sendCommand only writes and
            // does not read.
            String replyParts[] = parsePassiveReply(response);
            // Compares the reply's host with the control socket's peer address, so a server that
            // names another address is reached at the control host instead.
            String controlHost = ((SocketConnection) controlConnection).getSocket().getInetAddress().getHostAddress();
            if (overrideHost == null && !controlHost.equals(hostFromParts(replyParts))) {
                overrideHost = controlHost;
                debugPrint(strings[21] + hostFromParts(replyParts) + strings[19] + controlHost);
            }
            if (connectBeforeCommand)
                sendCommand(cmd);
            try {
                dataConnection.openOutgoing(overrideHost != null ? overrideHost : hostFromParts(replyParts), portFromParts(replyParts), timeout,linger);
            } catch (Exception ex) {
                throw new FtpException(strings[21] + hostFromParts(replyParts), ex);
            } finally {
                // Runs even when the connect fails, so the reply to the transfer command is always
                // consumed and the control stream stays in step. An error reply throws and
                // replaces any connect failure.
                checkResponse();
            }

        } else {
            // In active mode the local listening socket must be prepared before buildPortArgument
            // reads its port. The transfer command is sent only after the port command succeeds,
            // and openIncoming then waits for the server to connect.
            dataConnection.prepareIncoming(dataPortStart,dataPortEnd, timeout);
            sendCheckedCommand(strings[18] + buildPortArgument(), false, false);
            sendCommand(cmd);
            try {
                dataConnection.openIncoming(timeout, linger);
            } finally {
                checkResponse();
            }
        }
    }

    public void closeDataConnection() {
        dataConnection.close();
    }

    private String hostFromParts(String hostParts[]) {
        // Joins the first four reply fields into the host string.
        return hostParts[0] + "" + hostParts[1] + "" + hostParts[2] + "" + hostParts[3];
    }

    private int portFromParts(String hostParts[]) {
        // The fifth and sixth fields are the high and low bytes of the port, so "19" and "137"
        // give 19*256+137 = 5001.
        return Integer.parseInt(hostParts[4]) * 256 + Integer.parseInt(hostParts[5]);
    }

    /**
     * Without openQuote, the second space-separated token of the reply is split. Otherwise the
     * text between openQuote and the next closeQuote is split. Fewer than six fields throws; extra
     * fields are kept, but only the first six are used.
     */
    private String[] parsePassiveReply(String responseMsg) throws FtpException {
        StringTokenizer parser;
        int startPos = responseMsg.indexOf(openQuote);
        if (startPos == -1) {
            String arg = extractArgument(responseMsg);
            parser = new StringTokenizer(arg, argSeparator);
        } else {
            int endPos = responseMsg.indexOf(closeQuote, startPos);
            parser = new StringTokenizer(responseMsg.substring(startPos + 1, endPos), argSeparator);
        }
        int numberOfParts = parser.countTokens();
        if (numberOfParts < 6)
            throw new FtpException(strings[6]);
        
        String retVal[] = new String[numberOfParts];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = parser.nextToken();
        
        return retVal;
    }

    private String extractArgument(String raw) throws FtpException {
        StringTokenizer tokenizer = new StringTokenizer(raw, " ");
        // The reply must have exactly two space-separated tokens. "nnn X" returns "X", and any
        // other count throws with message strings[33].
        if (tokenizer.countTokens() != 2) {
            throw new FtpException(strings[33]);
        } else {
            tokenizer.nextToken();
            return tokenizer.nextToken();
        }
    }

    /**
     * Uses the configured port address when set, else the control socket's local address. Each
     * address byte is masked with 0xff so a signed -64 prints as 192. The listening port is split
     * into high and low bytes, so 5001 gives 19 and 137.
     */
    private String buildPortArgument() throws FtpException {
        int port = 0;
        byte addr[] = null;
        try {
            if (getPortAddress() != null)
                addr = InetAddress.getByName(getPortAddress()).getAddress();
            else
                addr = ((SocketConnection) controlConnection).getSocket().getLocalAddress().getAddress();

        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
        String arg = "";
        for (int i = 0; i < addr.length; i++)
            arg = arg + (addr[i] & 0xff) + "";

        port = ((SocketConnection) dataConnection).getServerSocket().getLocalPort();
        arg = arg + Integer.toString(port >> 8 & 0xff);
        arg = arg + "";
        arg = arg + Integer.toString(port & 0xff);
        return arg;
    }

    private void ensureConnected() throws FtpException {
        // Checks only that the socket is open; the streams set up by initStreams are not checked
        // here.
        if (!controlConnection.isOpen())
            throw new FtpException(strings[32]);
    }

    private boolean isMultiLineResponse(String responseLine) {
        if (responseLine == null)
            return false;
        // "211-Features" counts as multi-line; "211 End" and any line of three characters or fewer
        // do not.
        return responseLine.length() > 3 && responseLine.charAt(3) == '-';
    }

    private void readMultiLineResponse(StringBuffer buffer) throws IOException {
        // The terminator is the first line's three-character code plus a space, so a reply opened
        // by "211-..." ends at the first line starting "211 ". Lines in between are kept whatever
        // their prefix.
        String responseCode = buffer.toString().substring(0, 3);
        responseCode = responseCode + " ";
        String line = null;
        while (true) {
            line = responseReader.readLine();
            if (line == null)
                throw new EOFException(strings[32]);
            debugPrint(line);
            buffer.append(line).append(lineSeparator);
            if (line.startsWith(responseCode))
                return;
        }
    }

    private boolean isMarkedResponse() {
        // Decides whether a second reply is read after connect, issueCommand, issueCommandCheck,
        // the transfer methods and the stream wrappers' close.
        return response.startsWith("");
    }

    private boolean isErrorResponse() {
        // Decides which replies checkResponse turns into an FtpException carrying the reply text.
        return response.startsWith("") || response.startsWith("");
    }

    private int convertByte(int byteCode, String fromAscii, String toAscii) throws IOException {
        // The byte is returned unchanged when either charset name is null or empty, or when both
        // names match ignoring case.
        if(fromAscii == null || toAscii == null)
            return byteCode;
        if (fromAscii.length() == 0 || toAscii.length() == 0 || fromAscii.equalsIgnoreCase(toAscii))
            return byteCode;
        byte data[] = {
            (byte)byteCode
        };
        // Decodes the single byte and re-encodes it, returning only the first byte of the result
        // as a signed value. An unsupported charset name throws UnsupportedEncodingException.
        String converted = new String(data, fromAscii);
        byte convertedData[] = converted.getBytes(toAscii);
        return convertedData[0];
    }

    static 
    {
        // Every entry is filled before the array is published to strings, and the static fields
        // are set before any instance exists.
        String as[] = new String[51];
        lineSeparator = decode("");
        as[0] = decode("");
        as[1] = decode("");
        as[2] = decode("");
        as[3] = decode("");
        as[4] = decode("");
        as[5] = decode("");
        as[6] = decode("");
        as[7] = decode("");
        as[8] = decode("");
        as[9] = decode("");
        as[10] = decode("");
        as[11] = decode("");
        as[12] = decode("");
        as[13] = decode("");
        as[14] = decode("");
        as[15] = decode("");
        as[16] = decode("");
        as[17] = decode("");
        as[18] = decode("");
        as[19] = decode("");
        as[20] = decode("");
        as[21] = decode("");
        as[22] = decode("");
        as[23] = decode("");
        as[24] = decode("");
        as[25] = decode("");
        as[26] = decode("");
        as[27] = decode("");
        as[28] = decode("");
        as[29] = decode("");
        as[30] = decode("");
        as[31] = decode("");
        as[32] = decode("");
        as[33] = decode("");
        as[34] = decode("");
        as[35] = decode("");
        as[36] = decode("");
        as[37] = decode("");
        as[38] = decode("");
        as[39] = decode("");
        as[40] = decode("");
        as[41] = decode("");
        as[42] = decode("");
        as[43] = decode("");
        as[44] = decode("");
        as[45] = decode("");
        as[46] = decode("");
        as[47] = decode("");
        as[48] = decode("");
        as[49] = decode("");
        as[50] = decode("");
        strings = as;
        mlsdParser = new MLSDParser();
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String s)
    {
        // Each character is combined with the key value for its index modulo 5. The result is
        // interned, so equal table entries share one instance.
        char ac[] = s.toCharArray();
        int i = ac.length;
        for(int j = 0; i > j; j++)
        {
            int k = ac[j];
            int l;
            switch(j % 5)
            {
            case 0:
                l = 16;
                break;

            case 1:
                l = 123;
                break;

            case 2:
                l = 61;
                break;

            case 3:
                l = 111;
                break;

            default:
                l = 58;
                break;
            }
            ac[j] = (char)(k ^ l);
        }

        return (new String(ac)).intern();
    }

    /**
     * Reads straight from the data connection. Reaching end of stream closes the data connection
     * and reads the closing reply, so a caller that reads to the end has finished the download.
     */
    private final class DataConnectionInputStream extends InputStream {
        protected FtpConnection dataConnection;

        public DataConnectionInputStream(FtpConnection dataConnection) {
            super();
            this.dataConnection = dataConnection;
        }

        public int available() throws IOException {
            return dataConnection.getInputStream().available();
        }

        public void close() throws IOException {
            dataConnection.close();
            if (isMarkedResponse())
                readResponse();
        }

        public int read() throws IOException {
           // A -1 from the socket triggers close here, before the caller sees end of stream.
           int response = dataConnection.getInputStream().read();
           if (response == -1) {
               close();
           }
           return response;
        }

        public int read(byte[] buffer) throws IOException {
            int response = dataConnection.getInputStream().read(buffer);
            if (response == -1) {
                close();
            }
            return response;
        }

        public int read(byte[] buffer, int offset, int length) throws IOException {
            int response = dataConnection.getInputStream().read(buffer, offset, length);
            if (response == -1) {
                close();
            }
            return response;
        }

        public long skip(long length) throws IOException {
            return dataConnection.getInputStream().skip(length);
        }

        public void reset() throws IOException {
            dataConnection.getInputStream().reset();
        }

        public boolean markSupported() {
            // An FtpException while fetching the socket stream reports no mark support instead of
            // propagating; mark likewise ignores it.
            try {
                return dataConnection.getInputStream().markSupported();
            } catch (FtpException e) {
                return false;
            }
        }

        public void mark(int readlimit) {
            try {
                dataConnection.getInputStream().mark(readlimit);
            } catch (FtpException e) {
            }
        }
    }

    /**
     * Writes straight to the data connection. Only close ends the upload, because closing the data
     * socket marks end of file before the closing reply is read.
     */
    private final class DataConnectionOutputStream extends OutputStream {
        protected FtpConnection dataConnection;

        public DataConnectionOutputStream(FtpConnection dataConnection) {
            super();
            this.dataConnection = dataConnection;
        }

        public void close() throws IOException {
            dataConnection.close();
            if (isMarkedResponse())
                readResponse();
        }

        public void flush() throws IOException {
            dataConnection.getOutputStream().flush();
        }

        public void write(byte[] buffer) throws IOException {
            dataConnection.getOutputStream().write(buffer);
        }

        public void write(byte[] buffer, int offset, int length) throws IOException {
            dataConnection.getOutputStream().write(buffer, offset, length);
        }

        public void write(int length) throws IOException {
            // Writes the low eight bits of the argument as one byte, following the OutputStream
            // contract.
            dataConnection.getOutputStream().write(length);
        }
    }
}
