/*
 * Runs one Diffie-Hellman exchange over a fixed prime with generator 2 and returns the derived key
 * material. The client generates e, sends it, and reads f, the host key blob and a signature. It
 * checks the host key with the verifier, computes K and the exchange hash H, and optionally
 * verifies the signature over H. The server side does the reverse: it reads e, replies with f, its
 * host key blob and its signature of H. Both sides hash the version strings and both KEXINIT
 * payloads in the same order, so they reach the same H only when all of those match.
 */
package com.elrorio.inet.ssh.transport.kex;

import com.elrorio.inet.ssh.transport.HostKeyVerifier;
import com.elrorio.inet.ssh.transport.KeyCreator;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.Transport;
import com.elrorio.inet.ssh.transport.TransportException;
import com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhReply;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * The Diffie-Hellman key exchange over SSH_MSG_KEXDH_INIT and
 * SSH_MSG_KEXDH_REPLY with SHA-1 (RFC 4253, 8), on the client or the
 * server side of a transport.
 */
public class KeyExchange {

    /** The Oakley group 2 prime of diffie-hellman-group1-sha1 (RFC 2409, 6.2). */
    public static final BigInteger GROUP1 = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

    /** The 2048-bit MODP group prime of diffie-hellman-group14-sha1 (RFC 3526, 3). */
    public static final BigInteger GROUP14 = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

    /**
     * The digest used both for H and for KeyCreator's key derivation, so both stay on the same
     * hash.
     */
    private static final String HASH = "SHA-1";

    private final Transport transport;
    private final DHParameterSpec group;

    public KeyExchange(Transport transport, BigInteger prime) {
        this.transport = transport;
        // The generator is fixed at 2 for whichever prime is passed, for example GROUP1 or
        // GROUP14.
        this.group = new DHParameterSpec(prime, BigInteger.valueOf(2));
    }

    /** The client side: sends e, checks the server's host key and signature, returns the keys. */
    public KeyCreator runClient(KeyFormat format, HostKeyVerifier verifier, boolean checkSignature) throws IOException {
        // Ties the reply's type number to its class before the reply is awaited.
        transport.registerMessage(SshMsgKexDhReply.TYPE, SshMsgKexDhReply.class);
        KeyPair pair = generate();
        BigInteger e = ((DHPublicKey) pair.getPublic()).getY();
        transport.sendMessage(new SshMsgKexDhInit(e));
        Message message = transport.receiveMessage();
        if (!(message instanceof SshMsgKexDhReply))
            throw new TransportException("expected SSH_MSG_KEXDH_REPLY, got " + message);
        SshMsgKexDhReply reply = (SshMsgKexDhReply) message;
        byte[] hostKey = reply.getServerHostKey();
        // The host key is checked against the name of the socket's remote host before any shared
        // secret is computed. A rejected key ends the exchange at this point.
        if (!verifier.verify(transport.getSocket().getInetAddress().getHostName(), hostKey))
            throw new TransportException("host key not accepted");
        BigInteger k = agree(pair, reply.getF());
        // H covers the raw host key blob as received, not a re-encoded key, so the bytes match
        // what the server hashed.
        byte[] h = hash(hostKey, e, reply.getF(), k);
        // With checkSignature false the server's signature over H is not examined at all; with it
        // true, verifySignature is expected to throw on a mismatch.
        if (checkSignature)
            format.verifySignature(format.getSignatureFrom(reply.getSignature()), h, format.getKeyFrom(hostKey));
        return createKeys(k, h);
    }

    /** The server side: answers the client's e with f, the host key and the signature of H. */
    public KeyCreator runServer(KeyPair hostKey, KeyFormat format) throws IOException {
        transport.registerMessage(SshMsgKexDhInit.TYPE, SshMsgKexDhInit.class);
        Message message = transport.receiveMessage();
        if (!(message instanceof SshMsgKexDhInit))
            throw new TransportException("expected SSH_MSG_KEXDH_INIT, got " + message);
        BigInteger e = ((SshMsgKexDhInit) message).getE();
        KeyPair pair = generate();
        BigInteger f = ((DHPublicKey) pair.getPublic()).getY();
        BigInteger k = agree(pair, e);
        // The host key blob goes into both H and the reply, so the client hashes exactly these
        // bytes.
        byte[] blob = format.format(hostKey.getPublic());
        byte[] h = hash(blob, e, f, k);
        transport.sendMessage(new SshMsgKexDhReply(blob, f, format.sign(h, hostKey.getPrivate())));
        return createKeys(k, h);
    }

    private KeyPair generate() throws TransportException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(group);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new TransportException(e);
        }
    }

    private BigInteger agree(KeyPair pair, BigInteger other) throws TransportException {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            // Combines this side's private key with the peer's public value, rebuilt as a DH key
            // over the same prime and generator.
            agreement.init(pair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(other, group.getP(), group.getG())), true);
            // The secret is read as an unsigned big-endian number. For example, a leading byte
            // 0x80 gives 128 rather than a negative value, which keeps K positive for its mpint
            // encoding.
            return new BigInteger(1, agreement.generateSecret());
        } catch (GeneralSecurityException e) {
            throw new TransportException(e);
        }
    }

    /** H = HASH(V_C || V_S || I_C || I_S || K_S || e || f || K) */
    private byte[] hash(byte[] hostKey, BigInteger e, BigInteger f, BigInteger k) throws IOException {
        // The field order follows the formula above. Strings carry a uint32 length prefix, and e,
        // f and K are mpints. Any change in order or encoding gives a different H on each side.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SshString.writeByteArrayTo(transport.getClientVersion().toString().getBytes(StandardCharsets.UTF_8), out);
        SshString.writeByteArrayTo(transport.getServerVersion().toString().getBytes(StandardCharsets.UTF_8), out);
        SshString.writeByteArrayTo(transport.getCurrentSuite().getClientKexInit().toByteArray(), out);
        SshString.writeByteArrayTo(transport.getCurrentSuite().getServerKexInit().toByteArray(), out);
        SshString.writeByteArrayTo(hostKey, out);
        SshMpint.writeBigIntegerTo(e, out);
        SshMpint.writeBigIntegerTo(f, out);
        SshMpint.writeBigIntegerTo(k, out);
        try {
            return MessageDigest.getInstance(HASH).digest(out.toByteArray());
        } catch (GeneralSecurityException x) {
            throw new TransportException(x);
        }
    }

    private KeyCreator createKeys(BigInteger k, byte[] h) throws IOException {
        byte[] sessionId = transport.getSessionId();
        // While the transport has no session id, this exchange's H serves as it. Later exchanges
        // keep the first one and pass only their new K and H.
        return new KeyCreator(k, h, sessionId == null ? h : sessionId, HASH);
    }
}
