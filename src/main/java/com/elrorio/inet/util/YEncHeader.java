/*
 * Holds the line length, total size and file name from a =ybegin line, read with YEncUtil. Numbers
 * stay -1 before parsing or when their key is missing. The name runs to the end of the line, so it
 * can contain spaces.
 */
package com.elrorio.inet.util;

/**
 * The =ybegin line: line length, total size and file name.
 */
public class YEncHeader {

    private long lines = -1;
    private long size = -1;
    private String fileName;

    public void parseHeader(char[] line) {
        lines = YEncUtil.number(line, "line", 10);
        size = YEncUtil.number(line, "size", 10);
        fileName = YEncUtil.value(line, "name");
    }

    public long getLines() {
        return lines;
    }

    public long getSize() {
        return size;
    }

    public String getFileName() {
        return fileName;
    }
}
