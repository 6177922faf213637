/*
 * Adds a rename handler to the base dispatcher, so a version 2 dispatcher also answers rename
 * requests.
 */
package com.elrorio.inet.sftp.v2.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.PacketDispatcher;

import java.io.IOException;

/**
 * Answers the requests of SFTP version 2.
 */
public interface PacketDispatcher2 extends PacketDispatcher {

    SftpPacket onSshFxpRename(SshFxpRename packet) throws IOException;
}
