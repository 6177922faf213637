/*
 * Feeds PacketReader a fixed byte stream and checks that readPacket throws SftpException twice:
 * first with a message naming packet type 2, then again on the next call.
 */
package com.elrorio.inet.sftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

class PacketReaderTest {

    @Test
    void refusesAnUnregisteredTypeAndATruncatedFrame() {
        PacketReader reader = new PacketReader(new ByteArrayInputStream(new byte[] {0, 0, 0, 5, 2, 0, 0, 0, 3, 0, 0, 0, 9, 101, 0}));
        assertEquals("unknown packet type 2", assertThrows(SftpException.class, reader::readPacket).getMessage());
        assertThrows(SftpException.class, reader::readPacket);
    }
}
