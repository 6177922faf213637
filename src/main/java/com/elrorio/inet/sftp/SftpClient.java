/*
 * Runs SFTP as strict request and reply. sendRequest gives each packet the next id, writes it and
 * blocks for the next packet read, which must carry the same id. Because the method is
 * synchronized, only one request is in flight at a time. A subclass constructor must call
 * setupReader before initProtocol, since the VERSION reply cannot be parsed until its type is
 * registered. Replies then pass through expect or assertStatusOK. Error statuses become exceptions
 * through failure, while an EOF status turns read and readdir results into null.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpAttrs;
import com.elrorio.inet.sftp.packets.SshFxpClose;
import com.elrorio.inet.sftp.packets.SshFxpData;
import com.elrorio.inet.sftp.packets.SshFxpHandle;
import com.elrorio.inet.sftp.packets.SshFxpInit;
import com.elrorio.inet.sftp.packets.SshFxpLstat;
import com.elrorio.inet.sftp.packets.SshFxpMkdir;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.packets.SshFxpOpen;
import com.elrorio.inet.sftp.packets.SshFxpOpendir;
import com.elrorio.inet.sftp.packets.SshFxpRead;
import com.elrorio.inet.sftp.packets.SshFxpReaddir;
import com.elrorio.inet.sftp.packets.SshFxpRemove;
import com.elrorio.inet.sftp.packets.SshFxpRmdir;
import com.elrorio.inet.sftp.packets.SshFxpSetstat;
import com.elrorio.inet.sftp.packets.SshFxpStat;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.packets.SshFxpVersion;
import com.elrorio.inet.sftp.packets.SshFxpWrite;
import com.elrorio.inet.ssh.util.Sequence;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Checks;

import java.io.IOException;

/**
 * The client side of SFTP over a {@link Connection}, such as an SSH session
 * channel with the sftp subsystem, as a {@link JFileSystem}. A subclass
 * speaks one protocol version: its constructor calls setupReader() and
 * initProtocol(). A request waits for its response.
 */
public abstract class SftpClient implements JFileSystem {

    /**
     * SSH_FX_EOF in the SFTP status codes; 0 is SSH_FX_OK.
     */
    private static final int STATUS_EOF = 1;

    /**
     * Sent in SSH_FXP_INIT, and also the lowest version the server may answer with.
     */
    private final int version;
    private final PacketReader reader;
    private final PacketWriter writer;
    private final Sequence requestIds = new Sequence();

    protected SftpClient(int version, Connection connection, SftpConfiguration configuration) throws IOException {
        Checks.checkNotNull(connection);
        this.version = version;
        reader = new PacketReader(connection.getInputStream());
        writer = new PacketWriter(connection.getOutputStream());
    }

    public abstract JFile getFile(JFile parent, String child, SftpFileAttributes attrs);

    /** Registers the responses of the protocol version. */
    protected void setupReader() {
        // Any reply type not registered here or through registerPacket makes
        // PacketReader.readPacket throw "unknown packet type".
        registerPacket(SshFxpVersion.TYPE, SshFxpVersion.class);
        registerPacket(SshFxpStatus.TYPE, SshFxpStatus.class);
        registerPacket(SshFxpHandle.TYPE, SshFxpHandle.class);
        registerPacket(SshFxpData.TYPE, SshFxpData.class);
        registerPacket(SshFxpName.TYPE, SshFxpName.class);
        registerPacket(SshFxpAttrs.TYPE, SshFxpAttrs.class);
    }

    protected void registerPacket(int type, Class packetClass) {
        reader.registerPacket(type, packetClass);
    }

    /** Sends SSH_FXP_INIT; the server must answer with this version or a later one. */
    protected void initProtocol() throws SftpException {
        // INIT and VERSION carry no request id, so the reply is read directly rather than through
        // sendRequest.
        writer.writePacket(new SshFxpInit(version));
        SftpPacket response = reader.readPacket();
        // A higher server version is accepted: a version 3 client takes a reply of 5 but throws on
        // 2.
        if (!(response instanceof SshFxpVersion) || ((SshFxpVersion) response).getVersion() < version)
            throw new SftpException("server does not speak SFTP version " + version + ": " + response);
    }

    protected synchronized SftpPacket sendRequest(SftpPacket request) throws SftpException {
        // The id is set before writing, because PacketWriter serializes the packet as it stands.
        request.setId(requestIds.nextValue());
        writer.writePacket(request);
        SftpPacket response = reader.readPacket();
        // With one request in flight, a mismatched id means the reply belongs to no pending
        // request, so it is rejected instead of being returned.
        if (response.getId() != request.getId())
            throw new SftpException("response " + response.getId() + " to request " + request.getId());
        return response;
    }

    /** Throws when the response is a status. */
    protected void assertNoError(SftpPacket request, SftpPacket response) throws RequestException {
        // Any status, OK included, counts as an error here; this check is for requests whose
        // answer should be data, a handle, names or attributes.
        if (response instanceof SshFxpStatus)
            throw new RequestException(request.toString(), request, response);
    }

    /** Throws unless the response is the status OK. */
    protected void assertStatusOK(SftpPacket request, SftpPacket response) throws RequestException {
        if (!(response instanceof SshFxpStatus))
            throw new RequestException("unexpected response " + response, request, response);
        if (((SshFxpStatus) response).getCode() != 0)
            throw new RequestException(request.toString(), request, response);
    }

    /** Sends a request that is answered by a status; an error status throws the exception of its code. */
    protected void sendStatusRequest(SftpPacket request) throws SftpException {
        SftpPacket response = sendRequest(request);
        try {
            assertStatusOK(request, response);
        } catch (RequestException e) {
            // Converts the RequestException to the exception matching the status code, through
            // failure.
            throw failure(e);
        }
    }

    protected SftpFileAttributes getStat(SftpPacket request) throws SftpException {
        // Unlike open and sendStatusRequest, an error status here reaches the caller as the
        // RequestException itself, with no translation through failure.
        return ((SshFxpAttrs) expect(request, sendRequest(request), SshFxpAttrs.class)).getAttrs();
    }

    /** Sends a request that is answered by a handle. */
    protected byte[] open(SftpPacket request) throws SftpException {
        try {
            return ((SshFxpHandle) expect(request, sendRequest(request), SshFxpHandle.class)).getHandle();
        } catch (RequestException e) {
            throw failure(e);
        }
    }

    public byte[] open(String path, JFileOpenFlags flags, JAcl.Mask mask, SftpFileAttributes attrs) throws SftpException {
        return open(new SshFxpOpen(path, flags, mask, attrs));
    }

    public byte[] opendir(String path) throws SftpException {
        return open(new SshFxpOpendir(path));
    }

    /** The next names of an open directory; null at its end. */
    public SftpName[] readdir(byte[] handle) throws SftpException {
        SftpPacket request = new SshFxpReaddir(handle);
        SftpPacket response = sendRequest(request);
        // EOF is checked before expect, since expect rejects every status, EOF included.
        return isEof(response) ? null : ((SshFxpName) expect(request, response, SshFxpName.class)).getNames();
    }

    /** Up to len bytes of an open file from offset on; null at its end. */
    public byte[] read(byte[] handle, long offset, int len) throws SftpException {
        SftpPacket request = new SshFxpRead(handle, offset, len);
        SftpPacket response = sendRequest(request);
        // The data may be shorter than len; only the EOF status gives null.
        return isEof(response) ? null : ((SshFxpData) expect(request, response, SshFxpData.class)).getData();
    }

    public void write(byte[] handle, long offset, byte[] data) throws SftpException {
        sendStatusRequest(new SshFxpWrite(handle, offset, data));
    }

    public void close(byte[] handle) throws SftpException {
        sendStatusRequest(new SshFxpClose(handle));
    }

    public void mkdir(String path, SftpFileAttributes attrs) throws SftpException {
        sendStatusRequest(new SshFxpMkdir(path, attrs));
    }

    public void rmdir(String path) throws SftpException {
        sendStatusRequest(new SshFxpRmdir(path));
    }

    public void remove(String path) throws SftpException {
        sendStatusRequest(new SshFxpRemove(path));
    }

    public SftpFileAttributes stat(String path) throws SftpException {
        return getStat(new SshFxpStat(path));
    }

    public SftpFileAttributes lstat(String path) throws SftpException {
        return getStat(new SshFxpLstat(path));
    }

    public void setStat(String path, SftpFileAttributes attrs) throws SftpException {
        sendStatusRequest(new SshFxpSetstat(path, attrs));
    }

    private SftpPacket expect(SftpPacket request, SftpPacket response, Class type) throws RequestException {
        assertNoError(request, response);
        // A non-status reply of the wrong packet class is also refused, for example DATA received
        // in answer to OPEN.
        if (!type.isInstance(response))
            throw new RequestException("unexpected response " + response, request, response);
        return response;
    }

    private static boolean isEof(SftpPacket response) {
        return response instanceof SshFxpStatus && ((SshFxpStatus) response).getCode() == STATUS_EOF;
    }

    private static SftpException failure(RequestException e) {
        // Only status replies are translated, through SftpExceptionFactory with the request's
        // text; a reply of the wrong type stays a RequestException.
        return e.getResponse() instanceof SshFxpStatus ? SftpExceptionFactory.getException(e, e.getMessage()) : e;
    }
}
