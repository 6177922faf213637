package com.app.common.config;

import java.util.Vector;

/**
 * Splits a key=value line into words. Words are separated by white
 * space; each '=' between them comes back as an empty separator token.
 */
public class ConfigTokenizer {

    private Vector tokens = new Vector();
    private int next = 0;

    public ConfigTokenizer(String line) {
        StringBuffer word = new StringBuffer();
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            if (c == '=' || Character.isWhitespace(c)) {
                if (word.length() > 0)
                    tokens.addElement(word.toString());
                word.setLength(0);
                if (c == '=')
                    tokens.addElement("");
            } else {
                word.append(c);
            }
        }
    }

    public boolean hasMoreTokens() {
        return next < tokens.size();
    }

    public String nextToken() {
        return (String) tokens.elementAt(next++);
    }
}
