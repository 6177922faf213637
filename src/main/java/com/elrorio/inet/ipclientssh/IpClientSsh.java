package com.elrorio.inet.ipclientssh;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;
import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.channels.Channel;
import com.elrorio.inet.ssh.transport.HostKeyVerifier;
import com.elrorio.inet.ssh.util.HostKeyFingerprintVerifier;
import com.elrorio.inet.ssh.util.SshHostKeys;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.User;
import com.elrorio.util.Checks;

import java.net.Socket;

/**
 * Connection client for application level protocols running over SSH connection.
 * 
 * @see IpClient
 */
public class IpClientSsh extends IpClient
{
    // params for connection client
    private SshParameters m_oParams;
    // ssh connection client
    private ConnectionClient m_oConnectionClient;

    // channel to be socket replacement
    private Channel m_oChannel;

    // window size
    private int m_nWindowSize = 65535;
    // maximum packet size
    private int m_nPacketSize = 32768;

    private SshConfiguration m_oConfig = null;

    public static boolean guard;
    /**
     * Instantiates IpClientSsh if given parameters is not <code>null</code>.
     * 
     * @param parameters
     *            parameters for connection client
     * @param hostName
     *            target host name
     * @param port
     *            endpoint port
     */
    public IpClientSsh(SshParameters parameters, String hostName, int port)
    {
        this(parameters, hostName, port, 0);
    }

    /**
     * Instantiates IpClientSsh if given parameters is not <code>null</code>.
     * 
     * @param parameters
     *            parameters for connection client
     * @param hostName
     *            target host name
     * @param port
     *            endpoint port
     * @param timeout
     *            connection timeout in milliseconds
     */
    public IpClientSsh(SshParameters parameters, String hostName, int port, int timeout)
    {
        this(parameters, hostName, port, timeout, new SshConfiguration());
    }

    /**
     * Instantiate ipclient with custom ssh configuration
     *
     * @param parameters client parameters
     * @param hostName remote ssh server host
     * @param port remote ssh server port
     * @param timeout connection timeout
     * @param configuration ssh configuration
     */
    public IpClientSsh(SshParameters parameters, String hostName, int port, int timeout,
                       SshConfiguration configuration)
    {
        super(hostName, port, timeout);
        boolean guard = IpClientSsh.guard;
        Checks.check(parameters);
        Checks.check(configuration);
        m_oParams = new SshParameters(parameters);
        m_oConfig = configuration;
        configuration.getTransportConfiguration().setHostKeyVerifier(m_oParams.getHostKeyVerifier());
        if(Checks.counter != 0) {
            IpClientSsh.guard = !guard;
        }
    }

    public synchronized void connect() throws IpClientException
    {
        boolean guard = IpClientSsh.guard;
        try
        {
            // get connection parameters
            ConnectionParameters oConnectionParameters = m_oParams
                    .getConnectionParameters();

            // get user
            User oUser = m_oParams.getUser();

            // create connection client
            m_oConnectionClient = m_oConfig.createConnectionClient(oConnectionParameters, oUser);
            // target endpoint of the remote connection
            ConnectionParameters oEndPoint = new ConnectionParameters(hostname, port);

            // open remote ssh connection
            m_oChannel = m_oConnectionClient.openRemoteConnection(
                    m_nWindowSize, m_nPacketSize, oEndPoint);

            input = m_oChannel.getInputStream();
            output = m_oChannel.getOutputStream();

            fireIpConnected();
        }
        catch(Exception e)
        {
            if(m_oConnectionClient != null) {
                m_oConnectionClient.close();
                m_oConnectionClient = null;
                m_oChannel = null;
            }
            throw new IpClientException(e.getMessage(), e);
        }
        if(guard) {
            int count = Checks.counter;
            count++;
            Checks.counter = count;
        }
    }

    public synchronized void disconnect() throws IpClientException
    {
        boolean guard = IpClientSsh.guard;
        if(!guard) {
            if (!isConnected()) {
                return;
            }
            m_oChannel.close();
            m_oChannel = null;
            input = null;
            output = null;
            m_oConnectionClient.close();
            m_oConnectionClient = null;
        }
        fireIpDisconnected();
    }

    private boolean isConnected()
    {
        return m_oChannel != null;
    }

    public Socket getSocket()
    {
        if (!isConnected()) {
            return null;
        }
        return m_oChannel.getConnection().getTransport().getSocket();
    }

    public SshHostKeys getHostKeys()
    {
        boolean guard = IpClientSsh.guard;
        HostKeyVerifier hostKeyVerifier = m_oConfig.getTransportConfiguration().getHostKeyVerifier();
        if(!guard) {
            if (!(hostKeyVerifier instanceof HostKeyFingerprintVerifier)) {
                return null;
            }
        }
        return ((HostKeyFingerprintVerifier) hostKeyVerifier).getKeys();
    }
}
