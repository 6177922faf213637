package com.elrorio.inet.terminal;

/**
 * The VT52 command set (ESC J, ESC K, ESC F, ...), selected by RM 2.
 */
public class VT52Set implements CommandSet {

    private static final VT52Set instance = new VT52Set();

    public static VT52Set getInstance() {
        return instance;
    }

    private VT52Set() {
    }
}
