/*
 * Frames one message per write call: it serializes and compresses the message, pads it to the
 * cipher block, takes the MAC over the plain packet, then writes the encrypted packet and the MAC
 * and flushes. write is synchronized, so the sequence counter, the cipher state and the bytes on
 * the stream stay in step.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.compression.Compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Writes messages as binary packets (RFC 4253, 6): length, padding length,
 * payload (compressed), random padding, encrypted; then the MAC of the
 * sequence number and the plain packet.
 */
public class BinaryPacketWriter {

    private final OutputStream out;
    private final SecureRandom random = new SecureRandom();
    private Cipher cipher;
    private Mac mac;
    private Compression compression;
    private int sequence;

    public BinaryPacketWriter(OutputStream out) {
        this.out = out;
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

    public synchronized void write(Message message) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        message.writeTo(payload);
        byte[] data = payload.toByteArray();
        if (compression != null)
            data = compression.apply(data);
        int block = cipher == null ? 8 : Math.max(8, cipher.getBlockSize());
        // Padding makes 5 + data a multiple of the block and is at least 4: with block 8 and 18
        // data bytes, 23 % 8 = 7 gives 1, which is raised to 9, for a 32-byte packet whose length
        // field is 28.
        int padding = block - (data.length + 5) % block;
        if (padding < 4)
            padding += block;
        byte[] packet = new byte[data.length + 5 + padding];
        int length = packet.length - 4;
        packet[0] = (byte) (length >>> 24);
        packet[1] = (byte) (length >>> 16);
        packet[2] = (byte) (length >>> 8);
        packet[3] = (byte) length;
        packet[4] = (byte) padding;
        System.arraycopy(data, 0, packet, 5, data.length);
        byte[] pad = new byte[padding];
        random.nextBytes(pad);
        System.arraycopy(pad, 0, packet, 5 + data.length, padding);
        byte[] digest = null;
        if (mac != null) {
            // The MAC covers the sequence number and the plain packet, so it must be taken before
            // the cipher changes the bytes.
            mac.update(BinaryPacketReader.toBytes(sequence));
            digest = mac.doFinal(packet);
        }
        out.write(cipher == null ? packet : cipher.update(packet));
        if (digest != null)
            out.write(digest);
        out.flush();
        // Incremented only after the write succeeds, so a failed write leaves the counter
        // unchanged.
        sequence++;
    }
}
