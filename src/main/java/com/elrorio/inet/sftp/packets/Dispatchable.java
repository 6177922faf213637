package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;

import java.io.IOException;

/**
 * A request packet that a server hands to the matching method of a
 * {@link PacketDispatcher}.
 */
public interface Dispatchable {

    SftpPacket accept(PacketDispatcher dispatcher) throws IOException;
}
