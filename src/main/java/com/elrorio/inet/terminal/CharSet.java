package com.elrorio.inet.terminal;

/**
 * A character set the terminal shows received characters in
 * (G0, G1, or the one in use).
 */
public interface CharSet {

    /** @return the character shown for the received character c. */
    char map(char c);
}
