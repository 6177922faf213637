package com.elrorio.inet.sftp;

/**
 * Settings for an SFTP client; the clients take one and read none of it.
 */
public class SftpConfiguration {
}
