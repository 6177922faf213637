package com.elrorio.util;

import java.util.Vector;

public final class Strings {

    private Strings() {
    }

    /**
     * Splits s at each occurrence of the delimiter; empty pieces are kept
     * only when keepEmpty is set. An empty delimiter leaves s whole.
     */
    public static String[] split(String s, String delimiter, boolean keepEmpty) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while (delimiter.length() > 0 && (end = s.indexOf(delimiter, start)) >= 0) {
            if (keepEmpty || end > start)
                pieces.addElement(s.substring(start, end));
            start = end + delimiter.length();
        }
        if (keepEmpty || start < s.length())
            pieces.addElement(s.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
