/*
 * Settles one algorithm name per name-list, from the key exchange list up to the server-to-client
 * compression list, out of a client KEXINIT and a server KEXINIT, and keeps both messages for
 * later use. Negotiation runs once, in the constructor, which throws on the first list with no
 * common name. The getters then only read the stored results.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;

/**
 * The algorithms two KEXINITs agree on: for each list the first name of the
 * client's that the server also names (RFC 4253, 7.1).
 */
public class AlgorithmSuite {

    private final SshMsgKexInit client;
    private final SshMsgKexInit server;
    /**
     * One slot for each list index from 0 through COMPRESSION_SC; lists with a higher index are
     * not negotiated.
     */
    private final String[] names = new String[SshMsgKexInit.COMPRESSION_SC + 1];

    public AlgorithmSuite(SshMsgKexInit client, SshMsgKexInit server) throws TransportException {
        this.client = client;
        this.server = server;
        for (int i = 0; i < names.length; i++)
            names[i] = negotiate(client.getAlgorithms(i), server.getAlgorithms(i), i);
    }

    /**
     * Client order wins: with client aes128-ctr,aes128-cbc and server aes128-cbc,aes128-ctr, the
     * result is aes128-ctr. An empty list on either side throws.
     */
    private static String negotiate(String[] client, String[] server, int list) throws TransportException {
        for (int i = 0; i < client.length; i++)
            for (int j = 0; j < server.length; j++)
                if (client[i].equals(server[j]))
                    return client[i];
        throw new TransportException("no common algorithm in name-list " + list);
    }

    public SshMsgKexInit getClientKexInit() {
        return client;
    }

    public SshMsgKexInit getServerKexInit() {
        return server;
    }

    public String getKeyExchange() {
        return names[SshMsgKexInit.KEX];
    }

    public String getServerHostKeyFormat() {
        return names[SshMsgKexInit.HOST_KEY];
    }

    public String getClientServerEncryption() {
        return names[SshMsgKexInit.ENCRYPTION_CS];
    }

    public String getServerClientEncryption() {
        return names[SshMsgKexInit.ENCRYPTION_SC];
    }

    public String getClientServerMac() {
        return names[SshMsgKexInit.MAC_CS];
    }

    public String getServerClientMac() {
        return names[SshMsgKexInit.MAC_SC];
    }

    public String getClientServerCompr() {
        return names[SshMsgKexInit.COMPRESSION_CS];
    }

    public String getServerClientCompr() {
        return names[SshMsgKexInit.COMPRESSION_SC];
    }
}
