/*
 * Turns the raw stream into payloads, one per read() call: it decrypts the first block to learn
 * the length, reads the rest, checks the MAC over sequence number and plain packet, strips the
 * padding and uncompresses. The setters swap algorithms between packets, while the sequence
 * counter runs on across swaps.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.compression.Compression;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Reads binary packets (RFC 4253, 6): decrypts, checks the MAC, strips the
 * padding and uncompresses the payload.
 */
public class BinaryPacketReader {

    private static final int MAX_PACKET = 256 * 1024;

    private final DataInputStream in;
    private final boolean checkMac;
    private Cipher cipher;
    private Mac mac;
    private Compression compression;
    private int sequence;

    public BinaryPacketReader(InputStream in, boolean checkMac) {
        this.in = new DataInputStream(in);
        this.checkMac = checkMac;
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void setMac(Mac mac) {
        this.mac = mac;
    }

    public void setCompression(Compression compression) {
        this.compression = compression;
    }

    /** The sequence number of the packet read last. */
    public int getSequence() {
        return sequence - 1;
    }

    /** Reads one packet and returns its payload. */
    public byte[] read() throws IOException {
        // The first read must be one whole cipher block, at least 8 bytes, so the length field can
        // be decrypted before the rest of the packet is known.
        int block = cipher == null ? 8 : Math.max(8, cipher.getBlockSize());
        byte[] first = new byte[block];
        in.readFully(first);
        if (cipher != null)
            first = cipher.update(first);
        int length = ((first[0] & 0xff) << 24) | ((first[1] & 0xff) << 16) | ((first[2] & 0xff) << 8) | (first[3] & 0xff);
        // The lower bound keeps the packet at least one block long: with a 16-byte block the
        // length must be at least 12, so that 4 + 12 covers the block already read.
        if (length < block - 4 || length > MAX_PACKET)
            throw new TransportException("bad packet length " + length);
        byte[] packet = new byte[length + 4];
        System.arraycopy(first, 0, packet, 0, block);
        byte[] rest = new byte[packet.length - block];
        in.readFully(rest);
        // Skipped for an empty remainder, since Cipher.update returns null for zero-length input.
        if (cipher != null && rest.length > 0)
            rest = cipher.update(rest);
        System.arraycopy(rest, 0, packet, block, rest.length);
        if (mac != null) {
            byte[] received = new byte[mac.getMacLength()];
            in.readFully(received);
            mac.update(toBytes(sequence));
            // When checkMac is false, a MAC mismatch does not stop the packet from being used.
            if (!MessageDigest.isEqual(mac.doFinal(packet), received) && checkMac)
                throw new TransportException("MAC error in packet " + sequence);
        }
        // Counts every packet, with or without a MAC; the int wraps just as the protocol's 32-bit
        // counter does.
        sequence++;
        int padding = packet[4] & 0xff;
        if (padding > length - 1)
            throw new TransportException("bad padding length " + padding);
        // Example: length 28 and padding 7 leave a 20-byte payload starting at offset 5, after the
        // length and padding-length fields.
        byte[] payload = new byte[length - 1 - padding];
        System.arraycopy(packet, 5, payload, 0, payload.length);
        return compression == null ? payload : compression.apply(payload);
    }

    static byte[] toBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
