/*
 * Builds the XCRC command line from a command's filename and its optional start and end positions.
 */
package com.elrorio.inet.ftp.common.serializers;

import com.elrorio.inet.ftp.common.commands.XcrcCommand;

/**
 * Writes an XcrcCommand as its command line: XCRC filename [start [end]].
 */
public class XcrcCommandSerializer {

    public String serialize(XcrcCommand command) {
        StringBuffer line = new StringBuffer("XCRC ").append(command.getFilename());
        // An end position is written only after a start position, so start 0 and end 100 give
        // "XCRC f 0 100", while an end without a start is dropped.
        if (command.getStartPosition() != null) {
            line.append(' ').append(command.getStartPosition());
            if (command.getEndPosition() != null)
                line.append(' ').append(command.getEndPosition());
        }
        return line.toString();
    }
}
