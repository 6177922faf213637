package com.elrorio.inet.util;

/**
 * The =ypart line: first and last byte (counted from 1) of a part.
 */
public class YEncPart {

    private long begin = -1;
    private long end = -1;

    public void parsePart(char[] line) {
        begin = YEncUtil.number(line, "begin", 10);
        end = YEncUtil.number(line, "end", 10);
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }
}
