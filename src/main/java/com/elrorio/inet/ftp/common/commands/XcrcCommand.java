package com.elrorio.inet.ftp.common.commands;

/**
 * The XCRC command: the CRC-32 of a remote file, or of the part of it from
 * a start position to an end position (null: the whole file).
 */
public class XcrcCommand {

    private String filename;
    private Long startPosition;
    private Long endPosition;

    public XcrcCommand(String filename, Long startPosition, Long endPosition) {
        this.filename = filename;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public String getFilename() {
        return filename;
    }

    public Long getStartPosition() {
        return startPosition;
    }

    public Long getEndPosition() {
        return endPosition;
    }
}
