package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.ServiceFactory;
import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.inet.ssh.transport.kex.KeyExchange;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;
import com.elrorio.inet.util.ConnectionHandler;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyPair;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class TransportServer extends Transport implements ConnectionHandler, Runnable {

    protected final Map keys;
    protected final ServiceFactory serviceFactory;
    protected boolean started;

    public TransportServer(Socket socket, TransportConfiguration transportconfiguration) throws IOException {
        super(socket, transportconfiguration);
        started = false;
        keys = transportconfiguration.getKeys();
        serviceFactory = transportconfiguration.getFactory();
    }

    public synchronized void start() {
        if (started)
            return;
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public ProtocolVersion getClientVersion() {
        return remoteVersion;
    }

    public ProtocolVersion getServerVersion() {
        return localVersion;
    }

    protected AlgorithmSuite getSuite(SshMsgKexInit sshmsgkexinit, SshMsgKexInit sshmsgkexinit1) throws TransportException {
        return new AlgorithmSuite(sshmsgkexinit1, sshmsgkexinit);
    }

    protected KeyCreator runKeyExchange() throws IOException {
        KeyExchange keyexchange = factory.getKeyExchange(currentSuite.getKeyExchange(), this);
        KeyFormat keyformat = factory.getKeyFormat(currentSuite.getServerHostKeyFormat());
        return keyexchange.runServer(getKeyPairFor(keyformat.getAlgorithm()), keyformat);
    }

    protected void setReaderAlgorithms(KeyCreator keycreator) throws TransportException {
        Compression compression = factory.getCompression(currentSuite.getClientServerCompr(), 2);
        Cipher cipher = getClientServerCipher(keycreator, 2);
        Mac mac = getClientServerMac(keycreator);
        reader.setCompression(compression);
        reader.setCipher(cipher);
        reader.setMac(mac);
    }

    protected void setWriterAlgorithms(KeyCreator keycreator) throws TransportException {
        Compression compression = factory.getCompression(currentSuite.getServerClientCompr(), 1);
        Cipher cipher = getServerClientCipher(keycreator, 1);
        Mac mac = getServerClientMac(keycreator);
        writer.setCompression(compression);
        writer.setCipher(cipher);
        writer.setMac(mac);
    }

    protected KeyPair getKeyPairFor(String s) throws TransportException {
        KeyPair keypair = (KeyPair)keys.get(s);
        if (keypair == null)
            throw new TransportException((new StringBuffer()).append(TransportServer.strings[1]).append(s).toString());
        else
            return keypair;
    }

    public synchronized void run() {
        if (started)
            return;
        started = true;
        try {
            initProtocol();
            exchangeKeys();
            logger.log(TransportServer.strings[4]);
        }
        catch (Exception exception) {
            unrecoverableError(exception);
            return;
        }
        try {
            Message message = receiveMessage();
            assertIsServiceRequest(message);
            String s = ((SshMsgServiceRequest)message).getServiceName();
            logger.log((new StringBuffer()).append(TransportServer.strings[3]).append(s).toString());
            assertIsValidService(s);
            sendMessage(new SshMsgServiceAccept(s));
            serviceFactory.createService(s, this);
        }
        catch (Exception exception1) {
            unrecoverableError(exception1);
            return;
        }
    }

    protected void assertIsServiceRequest(Message message) throws IOException {
        if (message instanceof SshMsgServiceRequest)
            return;
        TransportException transportexception = new TransportException((new StringBuffer()).append(TransportServer.strings[0]).append(message).toString());
        unrecoverableTransportError(transportexception, 2);
        throw transportexception;
    }

    protected void assertIsValidService(String s) throws IOException {
        if (serviceFactory.isServiceSupported(s)) {
            return;
        } else {
            String s1 = (new StringBuffer()).append(TransportServer.strings[2]).append(s).toString();
            TransportException transportexception = new TransportException(s1);
            unrecoverableTransportError(transportexception, 7);
            throw transportexception;
        }
    }

    private static String strings[];

    // Decodes the obfuscated message strings
    static {
        String values[] = new String[5];
        String s = "";
        char chars[] = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 64; break;
                case 2: key = 68; break;
                case 3: key = 6; break;
                default: key = 93; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[0] = (new String(chars)).intern();
        s = "";
        chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 64; break;
                case 2: key = 68; break;
                case 3: key = 6; break;
                default: key = 93; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[1] = (new String(chars)).intern();
        s = "";
        chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 64; break;
                case 2: key = 68; break;
                case 3: key = 6; break;
                default: key = 93; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[2] = (new String(chars)).intern();
        s = "";
        chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 64; break;
                case 2: key = 68; break;
                case 3: key = 6; break;
                default: key = 93; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[3] = (new String(chars)).intern();
        s = "";
        chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 64; break;
                case 2: key = 68; break;
                case 3: key = 6; break;
                default: key = 93; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[4] = (new String(chars)).intern();
        strings = values;
    }
}
