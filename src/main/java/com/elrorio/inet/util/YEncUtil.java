package com.elrorio.inet.util;

/**
 * yEnc character rules and control lines (=ybegin, =ypart, =yend).
 */
public class YEncUtil {

    public static boolean isHeader(char[] line) {
        return new String(line).startsWith("=ybegin ");
    }

    public static boolean isPart(char[] line) {
        return new String(line).startsWith("=ypart ");
    }

    public static boolean isTrailer(char[] line) {
        return new String(line).startsWith("=yend ");
    }

    public static char YEncode(char c) {
        return (char) ((c + 42) & 0xff);
    }

    public static char YDecode(char c) {
        return (char) ((c - 42) & 0xff);
    }

    /** The escaped form that follows the escape character '='. */
    public static char YEscape(char c) {
        return (char) ((c + 64) & 0xff);
    }

    /**
     * NUL, LF, CR and '=' are always escaped; TAB and space at the start
     * or end of a line, and '.' at the start.
     */
    public static boolean YShouldEscape(char c, int column, int maxLineLength) {
        switch (c) {
            case 0:
            case '\n':
            case '\r':
            case '=':
                return true;
            case '\t':
            case ' ':
                return column == 0 || column >= maxLineLength - 1;
            case '.':
                return column == 0;
            default:
                return false;
        }
    }

    /**
     * Returns the value of key in a control line, or null: up to the next
     * space, or to the end of the line for the file name.
     */
    static String value(char[] line, String key) {
        String s = new String(line);
        int at = s.indexOf(" " + key + "=");
        if (at == -1)
            return null;
        at += key.length() + 2;
        int end = key.equals("name") ? s.length() : s.indexOf(' ', at);
        return s.substring(at, end == -1 ? s.length() : end).trim();
    }

    static long number(char[] line, String key, int radix) {
        String value = value(line, key);
        return value == null ? -1 : Long.parseLong(value, radix);
    }
}
