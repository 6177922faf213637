package com.elrorio.inet.util;

/**
 * The =yend line: the CRC32 of the whole data and of the part, -1 where
 * the line gives none.
 */
public class YEncTrailer {

    private long crc = -1;
    private long pcrc = -1;

    public void parseTrailer(char[] line) {
        crc = YEncUtil.number(line, "crc32", 16);
        pcrc = YEncUtil.number(line, "pcrc32", 16);
    }

    public long getCRC() {
        return crc;
    }

    public long getPCRC() {
        return pcrc;
    }
}
